/*
 * Wraps a Panels instance as a no-argument function whose every call forwards to its pop method.
 */
package club.lorsatra.player.probe

internal class ConfirmUnlinkPanelsPop(private val panels: Panels) : () -> Unit {
    override fun invoke() = panels.pop()
}
