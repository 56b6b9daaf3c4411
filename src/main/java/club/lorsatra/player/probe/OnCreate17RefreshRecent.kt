/*
 * Wraps a MainActivity as a no-argument function whose every call forwards to its refreshRecent
 * method.
 */
package club.lorsatra.player.probe

internal class OnCreate17RefreshRecent(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.refreshRecent()
}
