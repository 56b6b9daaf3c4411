/*
 * Adapts a NativeCloud to a no-argument function whose each call runs its startLogin method.
 */
package club.lorsatra.player.probe

private class StartLoginAction(private val receiver: NativeCloud) : () -> Unit {
    override fun invoke() {
        receiver.startLogin()
    }
}
