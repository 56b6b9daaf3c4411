/*
 * Wraps a MainActivity as a no-argument function whose every call forwards to its backToContent
 * method.
 */
package club.lorsatra.player.probe

internal class OnCreate6BackToContent(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.backToContent()
}
