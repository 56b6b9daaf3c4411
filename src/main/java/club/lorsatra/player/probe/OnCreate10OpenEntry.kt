/*
 * Wraps a MainActivity as a one-argument function that hands each DeviceLibrary.Entry it receives
 * to openEntry.
 */
package club.lorsatra.player.probe

internal class OnCreate10OpenEntry(private val activity: MainActivity) : (DeviceLibrary.Entry) -> Unit {
    override fun invoke(entry: DeviceLibrary.Entry) = activity.openEntry(entry)
}
