/*
 * Adapts a NativeCloud to a no-argument function whose each call runs its connectionError method.
 */
package club.lorsatra.player.probe

private class ConnectionErrorAction(private val receiver: NativeCloud) : () -> Unit {
    override fun invoke() {
        receiver.connectionError()
    }
}
