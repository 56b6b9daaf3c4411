/*
 * Wraps a MainActivity as a no-argument function whose every call forwards to its resumeErasure
 * method.
 */
package club.lorsatra.player.probe

internal class MaintenanceBoxResumeErasure(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.resumeErasure()
}
