/*
 * Wraps a MainActivity as a no-argument function that returns whatever backLayer returns, typed as
 * a nullable Any.
 */
package club.lorsatra.player.probe

internal class OnCreate5BackLayer(private val activity: MainActivity) : () -> Any? {
    override fun invoke(): Any? = activity.backLayer()
}
