/*
 * Adapts a NativeCloud to a no-argument function whose each call runs its connectionError method.
 */
package club.lorsatra.player.probe

private class FinishEmbeddedAction(private val receiver: NativeCloud) : () -> Unit {
    override fun invoke() {
        receiver.connectionError()
    }
}
