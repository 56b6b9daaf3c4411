package club.lorsatra.player.probe

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * The shared look of the root pages: colours, text, header, banners, sections and media cards.
 */
class ProductViews(private val ui: Activity) {
    val canvas = ui.getColor(R.color.canvas)
    val ink = ui.getColor(R.color.ink)
    val muted = ui.getColor(R.color.muted)
    val gold = ui.getColor(R.color.gold)
    private val fill = ui.getColor(R.color.panel)

    class MediaCard(val title: String, val subtitle: String, val icon: Int, val open: () -> Unit)

    fun dp(value: Int) = (value * ui.resources.displayMetrics.density).roundToInt()

    fun row(top: Int = 0) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(top) }

    fun text(text: String, size: Int, color: Int = ink, bold: Boolean = false) = TextView(ui).apply {
        this.text = text
        textSize = size.toFloat()
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    fun header(onSearch: () -> Unit) = LinearLayout(ui).apply {
        id = R.id.brand_header
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), 0, dp(6), 0)
        addView(ImageView(ui).apply {
            setImageDrawable(icon(R.drawable.registered_mark_mono))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, dp(26), dp(26))
        addView(text(ui.getString(R.string.app_name), 17, ink, true).apply { setPadding(dp(10), 0, 0, 0) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        addView(ImageButton(ui).apply {
            contentDescription = "搜索"
            setImageDrawable(icon(R.drawable.v2_search, ink))
            background = ripple()
            setOnClickListener { onSearch() }
        }, dp(48), dp(48))
    }

    fun rootTitle(parent: LinearLayout, title: String) {
        parent.addView(text(title, 26, ink, true).apply { setPadding(0, dp(6), 0, dp(4)) }, row())
    }

    /**
     * The scenery image takes the card's height, which the text and button decide, with a floor of
     * 168 dp.
     */
    fun hero(parent: LinearLayout, id: Int, image: Int, title: String, button: String, icon: Int, click: () -> Unit): Button {
        val action = bannerButton(button, icon, click)
        parent.addView(FrameLayout(ui).apply {
            this.id = id
            background = panel(18)
            clipToOutline = true
            minimumHeight = dp(168)
            addView(SceneryImageView(ui).apply {
                setImageResource(image)
                scaleType = ImageView.ScaleType.CENTER_CROP
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(View(ui).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(0xdc090a0c.toInt(), 0x80090a0c.toInt(), 0x10090a0c),
                )
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(LinearLayout(ui).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(18), dp(28), dp(18), dp(18))
                addView(text(title, 20, ink, true).apply { setPadding(0, 0, 0, dp(14)) })
                addView(action, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        }, row(8))
        return action
    }

    fun section(parent: LinearLayout, title: String, more: () -> Unit) {
        parent.addView(LinearLayout(ui).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text(title, 18, ink, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(text("更多 ›", 14, muted).apply {
                gravity = Gravity.CENTER
                minHeight = dp(48)
                setPadding(dp(10), 0, dp(4), 0)
                contentDescription = "${title}更多"
                background = ripple()
                isFocusable = true
                setOnClickListener { more() }
            })
        }, row(12))
    }

    fun intro(parent: LinearLayout, eyebrow: String, title: String) {
        parent.addView(text(eyebrow, 12, gold, true).apply { letterSpacing = 0.12f }, row(10))
        parent.addView(text(title, 24, ink, true), row(2))
    }

    /**
     * mutate() keeps the tint off other uses of the same resource.
     */
    fun icon(res: Int, color: Int = gold): Drawable = ui.getDrawable(res)!!.mutate().apply { setTint(color) }

    fun panel(radius: Int, flag: Boolean = false): Drawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radius).toFloat()
        if (flag) setStroke(dp(1), 0xff393739.toInt())
    }

    /**
     * Without content the ripple is masked to a rounded shape so it stays inside the view.
     */
    fun ripple(content: Drawable? = null) =
        RippleDrawable(ColorStateList.valueOf(0x447F7F7F), content, if (content == null) panel(12) else null)

    fun bannerButton(text: String, icon: Int, click: () -> Unit) = Button(ui).apply {
        this.text = text
        isAllCaps = false
        textSize = 16f
        minWidth = 0
        minHeight = dp(48)
        setPadding(dp(16), dp(8), dp(20), dp(8))
        setTextColor(canvas)
        compoundDrawablePadding = dp(8)
        setCompoundDrawablesRelativeWithIntrinsicBounds(this@ProductViews.icon(icon, canvas), null, null, null)
        background = ripple(GradientDrawable().apply { setColor(gold); cornerRadius = dp(24).toFloat() })
        setOnClickListener { click() }
    }

    /**
     * Two cards a row; an odd last card keeps half the width.
     */
    fun mediaGrid(parent: LinearLayout, cards: List<MediaCard>) {
        cards.chunked(2).forEach { pair ->
            val line = LinearLayout(ui)
            pair.forEachIndexed { index, card ->
                line.addView(mediaCard(card), LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { if (index > 0) marginStart = dp(8) })
            }
            if (pair.size == 1) line.addView(View(ui), LinearLayout.LayoutParams(0, 0, 1f).apply { marginStart = dp(8) })
            parent.addView(line, row(8))
        }
    }

    private fun mediaCard(card: MediaCard) = LinearLayout(ui).apply {
        orientation = LinearLayout.VERTICAL
        minimumHeight = dp(92)
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = ripple(panel(14))
        isFocusable = true
        contentDescription = card.title
        setOnClickListener { card.open() }
        addView(ImageView(ui).apply { setImageDrawable(icon(card.icon)) }, dp(22), dp(22))
        addView(text(card.title, 14, ink, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }, row(8))
        addView(text(card.subtitle, 12, muted).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, row(2))
    }
}
