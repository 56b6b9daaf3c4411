package club.lorsatra.player.probe

import android.app.Activity
import android.widget.ImageView

internal class SceneryImageView(activity: Activity) : ImageView(activity) {
    /**
     * Only an EXACTLY height spec is honoured; AT_MOST and UNSPECIFIED, as from wrap_content, both
     * become height 0.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Collapse to zero height unless the parent fixes the height exactly.
        val height = if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY)
        } else {
            heightMeasureSpec
        }
        // The width spec passes through unchanged, so only the height is forced.
        super.onMeasure(widthMeasureSpec, height)
    }
}
