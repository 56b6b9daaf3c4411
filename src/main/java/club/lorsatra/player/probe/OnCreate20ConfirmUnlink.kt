/*
 * Wraps a MainActivity as a no-argument function whose every call forwards to its confirmUnlink
 * method.
 */
package club.lorsatra.player.probe

internal class OnCreate20ConfirmUnlink(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.confirmUnlink()
}
