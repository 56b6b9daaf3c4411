/*
 * Wraps a MainActivity as a no-argument function whose every call forwards to its chooseTree
 * method.
 */
package club.lorsatra.player.probe

internal class OnCreate13ChooseTree(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.chooseTree()
}
