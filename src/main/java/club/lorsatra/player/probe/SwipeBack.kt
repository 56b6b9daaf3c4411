/*
 * Turns a one-finger right-to-left swipe on a touchscreen into a back() call, and passes every
 * other event on through the caller's forward callback. On DOWN the gesture is claimed by storing
 * layer() as owner, unless it starts in a system gesture inset or over a protected control. MOVE
 * and UP drop the claim when the drift rules fail, and a qualifying UP cancels the child instead
 * of reaching it. The companion offers the same action through keys and accessibility.
 */
package club.lorsatra.player.probe

import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Full-bleed swipe back. Touch events are observed and then forwarded
 * unchanged so normal tap and scrub semantics keep their platform behavior.
 * CANCEL is always forwarded.
 */
internal class SwipeBack(
    private val root: ViewGroup,
    private val layer: () -> Any?,
    private val back: () -> Unit,
) {
    private val density get() = root.resources.displayMetrics.density
    private var startX = 0f; private var startY = 0f
    /**
     * The layer() value captured at DOWN; null means no swipe is tracked, and any later change of
     * layer() drops it.
     */
    private var owner: Any? = null
    private var threshold = 0f
    /**
     * Set when a second finger lands on a claimed swipe; every event is then swallowed until the
     * next DOWN.
     */
    private var ignoreUntilUp = false

    fun dispatch(event: MotionEvent, forward: (MotionEvent) -> Boolean): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) ignoreUntilUp = false
        if (ignoreUntilUp) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.rawX; startY = event.rawY
                // Example: at density 2 on a 1080 px wide root, a DOWN at x ≥ 992 is an edge start
                // needing 88 px of travel; any other start needs 168 px.
                val fromEdge = startX >= root.width - 44 * density
                threshold = (if (fromEdge) 44 else 84) * density
                owner = if (!inSystemBackArea(startX) && event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN) && !isProtected(root, startX.toInt(), startY.toInt())) layer() else null
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                val dx = startX - event.rawX
                val dy = Math.abs(event.rawY - startY)
                // Abandon when the layer changed, several pointers are down, the finger moved over
                // 12dp rightward, or vertical drift exceeds 12dp and is more than two thirds of
                // the leftward travel.
                if (owner != layer() || event.pointerCount != 1 || dx < -12 * density || dy > 12 * density && dy * 1.5f > dx)
                    owner = null
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    // Commit also needs travel over twice the drift, e.g. dx 170 and dy 80 commit
                    // at threshold 168.
                    val commit = owner != null && dx >= threshold && dx > dy * 2; owner = null
                    // The child gets a synthetic CANCEL in place of this UP, so no tap completes
                    // under the back action.
                    if (commit) { cancelChild(event, forward); back(); return true }
                }
            }
            MotionEvent.ACTION_CANCEL -> owner = null
            // A second finger on a claimed swipe cancels the child and swallows the rest of the
            // gesture.
            MotionEvent.ACTION_POINTER_DOWN -> if (owner != null) {
                owner = null; ignoreUntilUp = true; cancelChild(event, forward); return true
            }
        }
        return forward(event)
    }

    private fun inSystemBackArea(x: Float): Boolean {
        // Below API 29 there are no gesture insets, so no start is excluded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val insets = root.rootWindowInsets ?: return false
        val rect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) insets.getInsets(WindowInsets.Type.systemGestures())
        else insets.systemGestureInsets
        // Starts inside the left or right gesture inset are left to the system back gesture.
        return x < rect.left || x >= root.width - rect.right
    }

    private fun cancelChild(event: MotionEvent, forward: (MotionEvent) -> Boolean) {
        MotionEvent.obtain(event).run { try { action = MotionEvent.ACTION_CANCEL; forward(this) } finally { recycle() } }
    }

    /**
     * Walks down from view along the path under the point; true as soon as a text field, seek bar,
     * horizontal scroller, web view, horizontally scrollable view or media3 time bar is hit.
     */
    private fun isProtected(view: View, x: Int, y: Int): Boolean {
        val rect = Rect()
        if (!view.isShown || !view.getGlobalVisibleRect(rect) || !rect.contains(x, y)) return false
        if (view is androidx.media3.ui.PlayerView) {
            val progress = view.findViewById<View>(androidx.media3.ui.R.id.exo_progress)
            if (progress?.isShown == true && progress.getGlobalVisibleRect(rect) && rect.contains(x, y)) return true
        }
        if (view is android.widget.EditText || view is android.widget.SeekBar ||
            view is android.widget.HorizontalScrollView || view is android.webkit.WebView ||
            view.canScrollHorizontally(-1) || view.canScrollHorizontally(1) ||
            view.javaClass.name == "androidx.media3.ui.DefaultTimeBar") return true
        // Children are checked last to first, so the topmost one containing the point decides and
        // only that branch is searched.
        if (view is ViewGroup) for (i in view.childCount - 1 downTo 0) {
            val child = view.getChildAt(i)
            if (child.visibility == View.VISIBLE && child.getGlobalVisibleRect(rect) && rect.contains(x, y))
                return isProtected(child, x, y)
        }
        return false
    }

    companion object {
        fun shortcut(event: KeyEvent) = event.keyCode == KeyEvent.KEYCODE_ESCAPE ||
            event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.isAltPressed
        fun accessibility(view: View, enabled: () -> Boolean, back: () -> Unit) {
            view.accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    if (enabled()) info.addAction(AccessibilityNodeInfo.AccessibilityAction(
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS.id, "返回上一级"))
                }
                override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean =
                    if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS.id && enabled()) { back(); true }
                    else super.performAccessibilityAction(host, action, args)
            }
        }
    }
}
