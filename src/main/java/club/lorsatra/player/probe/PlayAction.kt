/*
 * Adapts a NativeCloud to a no-argument function whose each call runs its list method.
 */
package club.lorsatra.player.probe

private class PlayAction(private val receiver: NativeCloud) : () -> Unit {
    override fun invoke() {
        receiver.list()
    }
}
