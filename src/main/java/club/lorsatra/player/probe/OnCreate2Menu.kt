/*
 * Wraps a MainActivity as a one-argument function that passes each received name string to its
 * menu method.
 */
package club.lorsatra.player.probe

internal class OnCreate2Menu(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(name: String) = activity.menu(name)
}
