/*
 * Wraps a MainActivity as a no-argument function whose every call forwards to its chooseFile
 * method.
 */
package club.lorsatra.player.probe

internal class OnCreate12ChooseFile(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.chooseFile()
}
