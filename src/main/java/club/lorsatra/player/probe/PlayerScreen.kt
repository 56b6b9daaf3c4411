/*
 * Builds the player's whole screen in code and switches it between three root pages and a separate
 * surface frame. Construction stacks a header, a file toolbar, a notice line, a content frame and
 * a bottom tab bar. The content frame layers the root pager under the surface. show records the
 * current root page in rootIndex, sets which bars are visible and restyles the tabs. showContent
 * and embeddedLayout both use rootIndex to decide whether the pager or the surface is visible, so
 * show must run first for each new page. Taps are passed outward through the choose, menu and
 * navigate callbacks.
 */
package club.lorsatra.player.probe

import android.app.Activity
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Typeface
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
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.setPadding
import kotlin.math.roundToInt

class PlayerScreen(private val ui: Activity, choose: () -> Unit, private val menu: (String) -> Unit, navigate: (PlaybackSelection) -> Unit) {
    /**
     * Read again on every access, so show uses the orientation current at the time it is called.
     */
    private val landscape get() = ui.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    /**
     * Holds -1 when the shown page is not in pages, which is what List.indexOf returns for any
     * other selection.
     */
    private var rootIndex = 0
    /**
     * The order here sets the pager indexes and must match both the child order added in init and
     * the tab order.
     */
    private val pages = listOf(PlaybackSelection.Empty, PlaybackSelection.Cloud("cast"), PlaybackSelection.Cloud("account"))
    /**
     * The pager reports an Int index, which is turned back into the matching pages entry before
     * navigate is called.
     */
    private val pager = RootPager(ui) { navigate(pages[it]) }
    private val style = ProductViews(ui)
    private val head = style.header { menu("搜索") }
    private val star = ImageButton(ui)
    private val canvas = ui.getColor(R.color.canvas)
    private val ink = ui.getColor(R.color.ink)
    private val muted = ui.getColor(R.color.muted)
    private val gold = ui.getColor(R.color.gold)
    private val panel = ui.getColor(R.color.panel)
    /**
     * Must be declared before home. Property initializers run in order, and home's initializer
     * writes into this map through initTiles.
     */
    private val tallies = LinkedHashMap<String, TextView>()
    private val history = LinearLayout(ui).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Built once during construction and added as pager child 0, the Empty page.
     */
    private val home = run {
        val scroll = ScrollView(ui)
        val col = LinearLayout(ui).apply { orientation = LinearLayout.VERTICAL; setPadding(13.dp, 5.dp, 13.dp, 14.dp) }
        scroll.addView(col)
        style.rootTitle(col, "攀登者播放器")
        style.hero(
            col, R.id.home_banner, R.drawable.pdz_mountain_hero,
            "简约而不简单、万能而不复杂！",
            "本地播放", R.drawable.v2_play, choose,
        )
        initTiles(col, listOf(
            Triple("目录", R.drawable.ic_folder, "授权文件夹"),
            Triple("同目录", R.drawable.v2_list, "播放列表"),
            Triple("定时", R.drawable.v2_timer, "停止播放"),
        ), true)
        initTiles(col, listOf(
            Triple("本地媒体", R.drawable.ic_folder, "0 项"),
            Triple("播放记录", R.drawable.v2_play, "0 项"),
            Triple("收藏", R.drawable.v2_heart, "0 项"),
        ), false)
        style.section(col, "继续播放") { menu("播放记录") }
        // Left empty here. recent fills it later.
        col.addView(history, row())
        scroll
    }
    private val toolbar = LinearLayout(ui).apply { gravity = Gravity.CENTER_VERTICAL }
    private val filename = label("", 17, ink, true)
    private val notice = label("", 14, ink)
    private val nav = LinearLayout(ui)
    private val tabs = ArrayList<TextView>()
    /**
     * Only read by show, to pick the account tab or the cloud tab for Cloud("library").
     */
    var privateParent = "cast"
    val root = LinearLayout(ui).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(canvas) }
    /**
     * Sits over the pager in the same frame. showContent makes exactly one of the two visible.
     */
    val surface = FrameLayout(ui)
    val castRoot = FrameLayout(ui)
    val accountRoot = FrameLayout(ui)

    init {
        star.apply { contentDescription = "收藏当前文件"; setImageDrawable(style.icon(R.drawable.v2_heart)); background = ripple(canvas); setOnClickListener { menu("切换收藏") } }
        toolbar.apply {
            setPadding(12.dp, 0, 0, 0)
            filename.apply { isSingleLine = true; ellipsize = TextUtils.TruncateAt.MIDDLE }
            addView(filename, weighted())
            addView(star, 48.dp, 48.dp)
            addView(action(R.string.switch_document, gold, canvas, choose))
        }
        // The polite live region makes screen readers announce new notice text without moving
        // focus.
        notice.apply { setPadding(16.dp, 4.dp, 16.dp, 4.dp); accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        root.apply {
            addView(head.apply { minimumHeight = 54.dp }, row())
            addView(toolbar, row())
            addView(notice)
            val content = FrameLayout(ui)
            // Adding home, castRoot and accountRoot in this order makes their child indexes 0, 1
            // and 2, matching pages.
            listOf(home, castRoot, accountRoot).forEach { pager.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
            content.addView(pager, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            content.addView(surface, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // Height 0 with weight 1 lets the content fill whatever height the bars above and
            // below leave free.
            addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            nav.background = style.panel(17)
            nav.setPadding(5.dp, 3.dp, 5.dp, 3.dp)
            listOf(
                Triple(R.string.local_tab, R.drawable.v2_home, PlaybackSelection.Empty),
                Triple(R.string.cloud_tab, R.drawable.ic_cloud, PlaybackSelection.Cloud("cast")),
                Triple(R.string.account_tab, R.drawable.ic_account, PlaybackSelection.Cloud("account")),
            ).forEach { (text, iconId, selection) ->
                tabs += action(text, muted, panel) {
                    // While the pager is on screen with a root page current, the tap is handed to
                    // the pager by index. Otherwise, for example on a Local page, navigate is
                    // called directly.
                    if (pager.isShown && rootIndex >= 0) pager.goTo(pages.indexOf(selection)) else navigate(selection)
                }.apply {
                    // The tag keeps the icon resource id so show can rebuild the icon tinted in
                    // the selection color.
                    tag = iconId
                    textSize = 14f
                    setPadding(4.dp, 6.dp, 4.dp, 6.dp)
                    nav.addView(this, weighted())
                }
            }
            addView(nav, row().apply { setMargins(9.dp, 4.dp, 9.dp, 4.dp) })
        }
        // Starts on pages[0], so rootIndex is 0, the pager and tab bar are visible and tab 0 is
        // selected.
        show(PlaybackSelection.Empty)
    }

    fun stopPaging() = pager.stop()

    private fun initTiles(parent: LinearLayout, definitions: List<Triple<String, Int, String>>, compact: Boolean) {
        val row = LinearLayout(ui)
        definitions.forEachIndexed { index, (title, iconId, subtitle) ->
            val tile = LinearLayout(ui).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                setPadding(2.dp, 5.dp, 2.dp, 5.dp)
                // Compact tiles are shorter because their icon and title sit side by side instead
                // of stacked.
                minimumHeight = (if (compact) 53 else 71).dp
                background = style.ripple(); isFocusable = true; contentDescription = title
                setOnClickListener { menu(title) }
                addView(LinearLayout(ui).apply { gravity = Gravity.CENTER; orientation = if (compact) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                    addView(ImageView(ui).apply { setImageDrawable(style.icon(iconId)) }, 16.dp, 16.dp)
                    addView(style.text(title, 13, ink, true).apply { gravity = Gravity.CENTER; setPadding(if (compact) 4.dp else 0, 0, 0, 0) })
                })
                addView(style.text(subtitle, 10, muted).apply { gravity = Gravity.CENTER })
            }
            // Child 0 is the inner icon and title row, so child 1 is the subtitle text. counts
            // looks these up by the same title strings, so a renamed tile stops receiving its
            // count.
            if (!compact) tallies[title] = tile.getChildAt(1) as TextView
            // Equal weights split the row evenly, with a 6dp gap before every tile except the
            // first.
            row.addView(tile, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { if (index > 0) marginStart = 6.dp })
        }
        parent.addView(row, row(7))
    }

    fun show(page: PlaybackSelection, title: String = "") {
        // Cloud("library"), Local and Remote pages all give -1 here, which hides the pager in
        // showContent.
        rootIndex = pages.indexOf(page)
        showContent(false)
        val local = page is PlaybackSelection.Local
        val remote = page is PlaybackSelection.Remote
        // File pages (Local or Remote) swap the header and tab bar for the file toolbar. Only
        // Local pages show the favorite star.
        head.isGone = local || remote
        star.isVisible = local
        toolbar.isVisible = local || remote
        nav.isVisible = !local && !remote
        filename.text = title
        message("")
        // Tab index: 0 local, 1 cloud, 2 account.
        val selected = when {
            page == PlaybackSelection.Cloud("account") -> 2
            page == PlaybackSelection.Cloud("library") -> if (privateParent == "account") 2 else 1
            page is PlaybackSelection.Cloud || remote -> 1
            else -> 0
        }
        tabs.forEachIndexed { index, tab ->
            tab.isSelected = index == selected
            val color = if (tab.isSelected) gold else muted
            // The selected tab gets a fixed dark fill in place of panel, so the three tabs differ
            // by both color and weight.
            tab.background = ripple(if (tab.isSelected) 0xFF332E25.toInt() else panel)
            tab.setTextColor(color)
            tab.typeface = if (tab.isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            // Landscape navigation is text-only.
            val icon = icon(tab.tag as Int, color)
            if (landscape) tab.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
            else tab.setCompoundDrawablesRelativeWithIntrinsicBounds(null, icon, null, null)
        }
    }

    private fun showContent(embedded: Boolean) {
        // A page is paged only when it is a root page and is not embedded. Otherwise the pager is
        // stopped and the surface takes its place.
        val paged = rootIndex >= 0 && !embedded
        if (paged) pager.show(rootIndex) else pager.stop()
        pager.isGone = !paged
        surface.isGone = paged
    }

    fun embeddedLayout(embedded: Boolean, constrained: Boolean) {
        val paged = rootIndex >= 0 && !embedded
        // showContent runs only when the wanted pager visibility differs from the current one, so
        // repeated calls do not re-show the pager.
        if (paged != pager.isVisible) showContent(embedded)
        // This sets header visibility from embedded alone. A call with embedded false shows the
        // header even on a file page where show had hidden it.
        head.isGone = embedded
        nav.isGone = embedded && constrained
    }
    fun title(text: String) { filename.text = text }
    /**
     * A blank message hides the notice line entirely instead of leaving an empty row.
     */
    fun message(text: String) { notice.text = text; notice.isVisible = text.isNotBlank() }
    /**
     * The star's selected state, spoken label and tint all change together. Gold means the current
     * file is a favorite.
     */
    fun favorite(on: Boolean) { star.isSelected = on; star.contentDescription = if (on) "取消收藏" else "收藏当前文件"; star.setImageDrawable(style.icon(R.drawable.v2_heart, if (on) gold else muted)) }

    // Updates the existing tally labels in place.
    fun counts(local: Int, played: Int, saved: Int) {
        // A missing key is skipped silently through the safe call.
        tallies["本地媒体"]?.text = "$local 项"
        tallies["播放记录"]?.text = "$played 项"
        tallies["收藏"]?.text = "$saved 项"
    }

    fun recent(items: Map<String, String>, open: (String) -> Unit) {
        // Old rows are cleared first, so each call replaces the list instead of appending to it.
        history.removeAllViews()
        if (items.isEmpty()) {
            history.addView(label(ui.getString(R.string.empty_history), 15, muted).apply {
                gravity = Gravity.CENTER_VERTICAL; background = shape(panel); setPadding(16.dp); compoundDrawablePadding = 10.dp
                setCompoundDrawablesRelativeWithIntrinsicBounds(icon(R.drawable.ic_history, muted), null, null, null)
            })
        } else {
            // Shows at most the first four entries in the map's iteration order. Each card passes
            // its key, the path, to open.
            style.mediaGrid(history, items.entries.take(4).map { (path, title) ->
                ProductViews.MediaCard(title, "本地媒体", R.drawable.v2_play) { open(path) }
            })
        }
    }

    /**
     * minWidth 0 lets weighted tabs shrink below the default button width. minHeight keeps a 48dp
     * touch target.
     */
    private fun action(text: Int, color: Int, fill: Int, onClick: () -> Unit) = Button(ui).apply {
        setText(text); isAllCaps = false; minWidth = 0; minHeight = 48.dp; setTextColor(color); textSize = 16f; setPadding(12.dp, 6.dp, 12.dp, 6.dp)
        background = ripple(fill); setOnClickListener { onClick() }
    }

    private fun label(text: String, size: Int, color: Int, strong: Boolean = false) = TextView(ui).apply {
        this.text = text; textSize = size.toFloat(); setTextColor(color)
        if (strong) typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Rounds to whole pixels. For example, with density 2.75, 13.dp is 35.75, which rounds to 36.
     */
    private val Int.dp get() = (this * ui.resources.displayMetrics.density).roundToInt()
    private fun row(top: Int = 0) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = top.dp }

    private fun weighted() = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
    private fun shape(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = 12.dp.toFloat() }
    /**
     * The mask is null, so the translucent grey ripple is clipped to the rounded shape used as
     * content.
     */
    private fun ripple(color: Int) = RippleDrawable(ColorStateList.valueOf(0x447F7F7F), shape(color), null)
    /**
     * mutate keeps this tint from changing other users of the same drawable resource.
     */
    private fun icon(res: Int, color: Int) = ui.getDrawable(res)!!.mutate().apply { setTint(color) }
}
