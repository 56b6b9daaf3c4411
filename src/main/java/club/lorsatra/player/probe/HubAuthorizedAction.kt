/*
 * Adapts a NativeCloud to a no-argument function whose each call runs its account method.
 */
package club.lorsatra.player.probe

private class HubAuthorizedAction(private val receiver: NativeCloud) : () -> Unit {
    override fun invoke() {
        receiver.account()
    }
}
