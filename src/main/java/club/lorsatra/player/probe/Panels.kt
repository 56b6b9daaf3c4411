package club.lorsatra.player.probe

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/**
 * A stack of bottom sheets over the screen. Only the top panel is drawn; the overlay is gone
 * while the stack is empty.
 */
class Panels(private val ui: Activity, private val root: View, private val onChange: () -> Unit) {
    private val stack = ArrayList<Panel>()
    private val style = ProductViews(ui)
    private val ink = style.ink
    private val muted = style.muted
    private val gold = style.gold
    private val fill = ui.getColor(R.color.panel)
    private val sheet = FrameLayout(ui).apply {
        val corner = 20.dp.toFloat()
        background = GradientDrawable().apply {
            setColor(fill)
            cornerRadii = floatArrayOf(corner, corner, corner, corner, 0f, 0f, 0f, 0f)
        }
        // Taps on the sheet must not reach the scrim behind it.
        isClickable = true
    }
    val overlay = FrameLayout(ui).apply {
        visibility = View.GONE
        addView(View(ui).apply { setBackgroundColor(0x99000000.toInt()); setOnClickListener { pop() } }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(sheet, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM).apply { topMargin = 48.dp })
    }
    val current: Panel? get() = stack.lastOrNull()

    fun open(title: String, icon: Int? = null, onClose: (() -> Unit)? = null): Panel =
        Panel(title, icon, onClose).also {
            stack += it
            show()
            onChange()
        }

    fun pop() {
        current?.let { close(it) }
    }

    fun clear() {
        val closed = stack.reversed()
        stack.clear()
        closed.forEach { it.isShowing = false }
        show()
        closed.forEach { it.onClose?.invoke() }
        onChange()
    }

    /**
     * The panels stay open while they are off screen. The returned function puts them back
     * beneath any panel opened since.
     */
    fun suspendStack(): (() -> Unit)? {
        if (stack.isEmpty()) return null
        val saved = ArrayList(stack)
        stack.clear()
        show()
        onChange()
        return {
            val top = current
            stack.addAll(0, saved)
            show()
            if (top == null) saved.last().onReveal()
            onChange()
        }
    }

    private fun close(panel: Panel) {
        if (panel !in stack) return
        val revealed = if (panel === current) stack.getOrNull(stack.lastIndex - 1) else null
        stack.remove(panel)
        panel.isShowing = false
        show()
        panel.onClose?.invoke()
        if (revealed != null && revealed === current) revealed.onReveal()
        onChange()
    }

    private fun show() {
        // A field leaving the screen must not leave the keyboard up.
        ui.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(root.windowToken, 0)
        sheet.removeAllViews()
        current?.let { sheet.addView(it.view) }
        overlay.visibility = if (current == null) View.GONE else View.VISIBLE
    }

    inner class Panel internal constructor(title: String, icon: Int?, internal val onClose: (() -> Unit)?) {
        val body = LinearLayout(ui).apply { orientation = LinearLayout.VERTICAL }
        var isShowing = true
            internal set
        var onReveal: () -> Unit = {}
        private val subtitle = line("", 13, muted).apply { visibility = View.GONE }
        private var status: TextView? = null
        internal val view = LinearLayout(ui).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16.dp, 6.dp, 16.dp, 20.dp)
            addView(LinearLayout(ui).apply {
                gravity = Gravity.CENTER_VERTICAL
                if (icon != null) {
                    addView(ImageView(ui).apply { setImageDrawable(style.icon(icon)) }, LinearLayout.LayoutParams(22.dp, 22.dp).apply { marginEnd = 10.dp })
                }
                addView(line(title, 19, ink).apply { typeface = Typeface.DEFAULT_BOLD }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(ImageButton(ui).apply {
                    contentDescription = "关闭"
                    setImageDrawable(style.icon(R.drawable.v2_close, muted))
                    background = RippleDrawable(ColorStateList.valueOf(0x447F7F7F), null, null)
                    setOnClickListener { pop() }
                }, 48.dp, 48.dp)
            })
            addView(subtitle)
            addView(ScrollView(ui).apply { addView(body, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }

        fun message(text: String) {
            body.addView(line(text, 15, ink), row())
        }

        fun status(text: String) {
            val shown = status ?: line("", 15, ink).also { status = it }
            shown.text = text
            // The body may have been emptied since the line was first added.
            if (shown.parent == null) body.addView(shown, row())
        }

        fun subtitle(text: String) {
            subtitle.text = text
            subtitle.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
        }

        fun action(title: String, primary: Boolean = false, click: () -> Unit) {
            body.addView(button(title, if (primary) gold else fill, if (primary) ui.getColor(R.color.canvas) else ink, click), row(8))
        }

        /**
         * The click may already have closed this panel, or the whole stack; it is closed here only
         * if it is still open.
         */
        fun decision(title: String, click: () -> Unit) {
            body.addView(button(title, 0xffc8463d.toInt(), ink) {
                click()
                if (isShowing) close(this)
            }.apply { gravity = Gravity.CENTER }, row(12))
        }

        fun field(hint: String, address: Boolean = false) = EditText(ui).apply {
            this.hint = hint
            inputType = if (address) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI else InputType.TYPE_CLASS_TEXT
            setTextColor(ink)
            setHintTextColor(muted)
            minHeight = 48.dp
            setPadding(12.dp, 8.dp, 12.dp, 8.dp)
            background = GradientDrawable().apply { cornerRadius = 12.dp.toFloat(); setStroke(1.dp, 0xff393739.toInt()) }
            body.addView(this, row(8))
        }

        fun feedback() = line("", 14, 0xffff7a70.toInt()).apply {
            visibility = View.GONE
            body.addView(this, row(4))
        }

        fun check(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
            body.addView(Switch(ui).apply {
                text = title
                textSize = 16f
                setTextColor(ink)
                minHeight = 48.dp
                isChecked = checked
                setOnCheckedChangeListener { _, on -> onChange(on) }
            }, row(8))
        }
    }

    private fun line(text: String, size: Int, color: Int) = style.text(text, size, color).apply { setPadding(0, 4.dp, 0, 4.dp) }

    private fun button(title: String, color: Int, textColor: Int, click: () -> Unit) = Button(ui).apply {
        text = title
        isAllCaps = false
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        textSize = 16f
        minHeight = 48.dp
        setPadding(14.dp, 8.dp, 14.dp, 8.dp)
        setTextColor(textColor)
        background = RippleDrawable(
            ColorStateList.valueOf(0x50888888),
            GradientDrawable().apply { setColor(color); cornerRadius = 12.dp.toFloat(); setStroke(1.dp, 0xff393739.toInt()) },
            null,
        )
        setOnClickListener { click() }
    }

    private fun row(top: Int = 0) = style.row(top)
    private val Int.dp get() = style.dp(this)
}
