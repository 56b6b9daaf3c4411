/*
 * Wraps a PlayerScreen as a one-argument function that passes each received string to its message
 * method.
 */
package club.lorsatra.player.probe

internal class OnCreate18Message(private val screen: PlayerScreen) : (String) -> Unit {
    override fun invoke(text: String) = screen.message(text)
}
