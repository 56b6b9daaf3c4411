/*
 * Adapts a NativeCloud to a string callback that hands each event string unchanged to its onEvent
 * method.
 */
package club.lorsatra.player.probe

private class EventHandler(private val receiver: NativeCloud) : (String) -> Unit {
    override fun invoke(event: String) {
        receiver.onEvent(event)
    }
}
