/*
 * A horizontal pager that places every child at full width side by side with translationX,
 * relative to the current index. Pages change by horizontal drag or by goTo(). dispatchTouchEvent
 * sorts each gesture into vertical scroll, which is left to the children, horizontal drag, which
 * the pager takes over after cancelling the children, or multi-touch, which is blocked until the
 * next down. Every settle ends in settleComplete, which fixes current, resets the offset and calls
 * select only on a real change. show() jumps without calling select.
 */
package club.lorsatra.player.probe

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.view.InputDevice
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * select receives the new index after a drag or goTo() settles on a different page.
 */
class RootPager(context: Context, private val select: (Int) -> Unit) : FrameLayout(context) {
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var current = 0
    /**
     * Pixel shift of the current page; a positive value brings the previous page into view.
     */
    private var offset = 0f
    private var startX = 0f
    private var startY = 0f
    private var touchOffset = 0f
    private var tracking = false
    private var dragging = false
    private var blocked = false
    private var settlingTo = 0
    /**
     * Set when a touch lands during a settle animation, so a plain tap can restart that same
     * settle.
     */
    private var resumedTarget: Int? = null
    private var animation: ValueAnimator? = null

    private fun interruptAnimation() {
        // Listeners go first because cancel() fires onAnimationEnd, which would otherwise complete
        // the settle and jump to its target.
        animation?.removeAllListeners()
        animation?.cancel()
        animation = null
    }

    fun stop() {
        interruptAnimation()
        resumedTarget = null
        tracking = false
        dragging = false
        place(0f)
    }

    fun show(index: Int) {
        // Showing the current index returns early without stop(), so a running animation keeps
        // going.
        if (index == current) return
        stop()
        current = index
        place(0f)
    }

    private fun place(value: Float) {
        offset = value
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            // For example, with width 1000, current 1 and value 250, children sit at -750, 250 and
            // 1250, and the last one is invisible.
            val delta = (index - current) * width + value
            child.translationX = delta
            // The current child is always visible, even at width 0; neighbours are visible only
            // while partly on screen.
            child.visibility = if (
                index == current || (width > 0 && abs(delta) < width)
            ) VISIBLE else INVISIBLE
            child.importantForAccessibility = if (index == current) {
                IMPORTANT_FOR_ACCESSIBILITY_AUTO
            } else {
                IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            }
        }
    }

    fun goTo(target: Int) {
        tracking = false
        dragging = false
        settle(target)
    }

    private fun settle(target: Int) {
        interruptAnimation()

        settlingTo = target
        // For example, moving from current 1 to target 2 at width 1000 animates toward -1000,
        // sliding the next page in from the right.
        val targetOffset = (current - target) * width.toFloat()
        // If animators are disabled system-wide, or the offset is already at the target, the
        // settle completes at once.
        if (!ValueAnimator.areAnimatorsEnabled() || offset == targetOffset) {
            settleComplete(target)
            return
        }
        animation = ValueAnimator.ofFloat(offset, targetOffset).apply {
            duration = 340
            interpolator = DecelerateInterpolator()
            addUpdateListener { place(it.animatedValue as Float) }
            addListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        settleComplete(target)
                    }
                }
            )
        }.also(ValueAnimator::start)
    }

    private fun settleComplete(target: Int) {
        animation = null
        val changed = current != target
        current = target
        place(0f)
        if (changed) {
            select(target)
        }
    }

    private fun cancelChild(event: MotionEvent) {
        // The copy is sent through FrameLayout's dispatch as a cancel, so children abandon their
        // gesture when the pager takes over.
        val cancel = MotionEvent.obtain(event)
        cancel.action = MotionEvent.ACTION_CANCEL
        try {
            super.dispatchTouchEvent(cancel)
        } finally {
            cancel.recycle()
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // A touch during settling resumes the same target unless it turns into a drag.
            resumedTarget = settlingTo.takeIf { animation != null }
            interruptAnimation()
            // The drag continues from wherever the interrupted animation stopped.
            touchOffset = offset
            blocked = false
            startX = event.x
            startY = event.y
            tracking = !blocked &&
                (
                    event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN) ||
                        (
                            event.isFromSource(InputDevice.SOURCE_MOUSE) &&
                                event.buttonState and MotionEvent.BUTTON_PRIMARY != 0
                            )
                    )
            dragging = false
        }
        if (blocked) {
            // After a second pointer, every event is swallowed until the next down.
            return true
        }
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            val resumed = resumedTarget
            if (resumed != null && !dragging) {
                tracking = false
                settle(resumed)
                resumedTarget = null
                return true
            }
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE -> if (tracking) {
                val dx = event.x - startX
                val dy = abs(event.y - startY)
                // Mostly vertical motion beyond slop drops tracking so children can scroll, e.g.
                // dx 10 and dy 20 with slop 8.
                if (!dragging && dy > slop && dy > abs(dx) * 0.8f) {
                    tracking = false
                }
                // A drag needs |dx| above 1.6 times dy, e.g. dx 40 and dy 20; between the two
                // ratios tracking continues undecided.
                if (tracking && !dragging && abs(dx) > slop && abs(dx) > dy * 1.6f) {
                    dragging = true
                    resumedTarget = null
                    cancelChild(event)
                }
                if (dragging) {
                    val maxDrag = width.toFloat()
                    // Clamped so the first page cannot be pulled right nor the last pulled left,
                    // e.g. three children, current 1, width 1000 allows -1000 to 1000.
                    place(
                        (touchOffset + dx.coerceIn(-maxDrag, maxDrag))
                            .coerceIn((current - childCount + 1) * maxDrag, current * maxDrag)
                    )
                    if (event.actionMasked == MotionEvent.ACTION_UP) {
                        // The smaller of 23% of the width and 86 dp, e.g. width 1080 at density 3
                        // gives 248.4 px.
                        val threshold = minOf(width * 0.23f, 86 * resources.displayMetrics.density)
                        // Based on where the drag began, e.g. current 1, touchOffset 600 and width
                        // 1000 give round(0.4) = 0.
                        val nearest = if (width > 0) {
                            (current - touchOffset / width).roundToInt()
                        } else {
                            current
                        }
                        // Only a finger travel past the threshold moves one page beyond nearest,
                        // and the result is clamped to valid indices.
                        val target = (
                            nearest + when {
                                abs(dx) < threshold -> 0
                                dx < 0 -> 1
                                else -> -1
                            }
                            ).coerceIn(0, childCount - 1)
                        dragging = false
                        tracking = false
                        settle(target)
                    }
                    return true
                }
            }

            // A second finger snaps back to the current page, cancels the children unless a drag
            // already did, and blocks the rest of the gesture.
            MotionEvent.ACTION_POINTER_DOWN -> if (tracking) {
                if (!dragging) cancelChild(event)
                tracking = false
                dragging = false
                blocked = true
                settle(current)
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                tracking = false
                if (dragging || resumedTarget != null) {
                    dragging = false
                    resumedTarget = null
                    settle(current)
                    return true
                }
            }
        }
        // While a resumed settle is pending, events are consumed and never reach the children.
        if (resumedTarget != null) {
            return true
        }
        // Returning true while tracking keeps the gesture coming even if no child accepted the
        // down event.
        return super.dispatchTouchEvent(event) || tracking
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // A width change invalidates pixel offsets, so the pager snaps to the current page.
        if (width != oldWidth) {
            stop()
        }
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }
}
