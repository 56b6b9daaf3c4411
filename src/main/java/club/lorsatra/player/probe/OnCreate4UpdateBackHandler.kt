/*
 * Wraps a MainActivity as a no-argument function whose every call forwards to its
 * updateBackHandler method.
 */
package club.lorsatra.player.probe

internal class OnCreate4UpdateBackHandler(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.updateBackHandler()
}
