/*
 * Exposes the CloudSurface constructor as one function value, so callers can pass it around to
 * build a surface from an activity, a root layout, a string event callback and two no-argument
 * callbacks.
 */
package club.lorsatra.player.probe

import android.app.Activity
import android.widget.FrameLayout

private object CloudSurfaceFactory : (
    Activity,
    FrameLayout,
    (String) -> Unit,
    () -> Unit,
    () -> Unit,
) -> CloudSurface {
    override fun invoke(
        activity: Activity,
        root: FrameLayout,
        onEvent: (String) -> Unit,
        onPrimary: () -> Unit,
        onSecondary: () -> Unit,
    ): CloudSurface = CloudSurface(activity, root, onEvent, onPrimary, onSecondary)
}
