/*
 * Wraps a MainActivity as a no-argument function whose every call forwards to its refreshChrome
 * method.
 */
package club.lorsatra.player.probe

internal class OnCreate21RefreshChrome(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.refreshChrome()
}
