package club.lorsatra.player.probe

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * The start overlay: the mark and launch line over the canvas, faded and then removed. Removal is
 * posted on its own, so it happens even when animators are off.
 */
object StartupMotion {
    fun show(activity: Activity, root: FrameLayout) {
        val density = activity.resources.displayMetrics.density
        val cover = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(activity.getColor(R.color.canvas))
            // Touches must not reach the screen hidden underneath.
            isClickable = true
            val size = (96 * density).roundToInt()
            addView(ImageView(activity).apply { setImageResource(R.drawable.registered_mark) }, size, size)
            addView(TextView(activity).apply {
                setText(R.string.launch_line)
                textSize = 16f
                setTextColor(activity.getColor(R.color.muted))
                setPadding(0, (16 * density).roundToInt(), 0, 0)
            })
        }
        root.addView(cover, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val main = Handler(Looper.getMainLooper())
        main.postDelayed({ cover.animate().alpha(0f).setDuration(300) }, 600)
        main.postDelayed({ root.removeView(cover) }, 900)
    }
}
