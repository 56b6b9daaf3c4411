/*
 * Builds the player's menu panels and runs their actions. open(key) picks a builder, and each
 * builder fills a panel from Panels with messages, fields and actions whose click handlers call
 * the constructor's callbacks. Slow work, such as listing a folder or probing a stream, runs on a
 * small thread pool and posts its result back to the UI thread. There a result is applied only if
 * the activity still exists, and a folder result only if folderLoad still equals the number taken
 * when that load began. A sleep timer is a main-looper callback aimed at an elapsedRealtime
 * deadline, and end() invalidates pending loads, cancels that timer and shuts the pool, so no
 * later work can be submitted.
 */
package club.lorsatra.player.probe

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import java.util.concurrent.Executors

/**
 * Every constructor callback is invoked from a UI-thread click handler, a runOnUiThread block or
 * the timer runnable; none is called directly on a worker thread.
 */
internal class PlayerActions(
    private val ui: Activity,
    val library: DeviceLibrary,
    private val panels: Panels,
    private val local: (DeviceLibrary.Entry) -> Unit,
    private val remote: (String, Boolean) -> Unit,
    private val choose: () -> Unit,
    private val treePicker: () -> Unit,
    private val legalPage: (String) -> Unit,
    private val privateMatches: () -> List<Pair<String, () -> Unit>>,
    private val playPrivate: (() -> Unit) -> Unit,
    private val update: () -> Unit,
    private val notice: (String) -> Unit,
    private val stop: () -> Unit,
    private val unlink: () -> Unit
) {
    /**
     * An elapsedRealtime timestamp in milliseconds at which playback stops, or 0 when no timer is
     * set; restoreTimer accepts the same value back.
     */
    var deadline = 0L
        private set

    // Bumped on every folder load so results of older loads are dropped.
    private var folderLoad = 0L
    /**
     * Two workers let a folder listing and a stream probe run at the same time.
     */
    private val work = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Probed addresses mapped to their HLS flag, kept in insertion order so the first key is
     * always the oldest one added.
     */
    private val streams = linkedMapOf<String, Boolean>()

    /**
     * Clears deadline before stopping, so timer() opened afterwards shows no remaining time.
     */
    private val timeout = Runnable {
        deadline = 0
        stop()
        notice("已按定时设置停止播放")
    }

    fun end() {
        // Bumping the counter makes every pending listing fail its load check; shutdownNow then
        // interrupts running tasks and discards queued ones.
        folderLoad++
        main.removeCallbacks(timeout)
        work.shutdownNow()
    }

    /**
     * The old callback is always removed first, so at most one timeout is pending. At now+900000
     * the stop comes after 900000 ms, a past time is coerced to a zero delay, and at <= 0 only
     * cancels.
     */
    fun restoreTimer(at: Long) {
        main.removeCallbacks(timeout)
        deadline = at
        if (at > 0) main.postDelayed(timeout, (at - SystemClock.elapsedRealtime()).coerceAtLeast(0))
    }

    /**
     * Refreshes the library's root listing without opening a panel; it quietly does nothing when
     * no tree is set or the listing throws.
     */
    fun warmFolder() {
        val tree = library.tree ?: return
        val load = ++folderLoad
        work.execute {
            val loaded = runCatching { DeviceLibrary.list(ui, Uri.parse(tree), null) }.getOrNull() ?: return@execute
            ui.runOnUiThread {
                if (!ui.isDestroyed && folderLoad == load) {
                    library.directoryUri = loaded.first
                    library.directory = loaded.second
                    update()
                }
            }
        }
    }

    /**
     * Opening the root panel takes a fresh folderLoad number, so a listing still running for the
     * previous tree is dropped.
     */
    fun resetTree(uri: Uri) {
        panels.clear()
        library.tree = uri.toString()
        library.directory = emptyList()
        library.directoryUri = null
        folder("目录", null)
    }

    /**
     * The empty-list message is chosen by title, and selectFile appends an extra action that calls
     * choose().
     */
    private fun entries(title: String, items: List<DeviceLibrary.Entry>, selectFile: Boolean = false) {
        val panel = panels.open(title)
        if (items.isEmpty())
            panel.message(
                when (title) {
                    "播放记录" -> "暂无播放记录"
                    "我的收藏" -> "播放本地文件时，点心形按钮即可收藏。"
                    else -> "尚未选择本地媒体"
                }
            )
        items.forEach { entry -> panel.action(entry.name) { local(entry) } }
        if (selectFile) panel.action("打开文件", true) { choose() }
    }

    private fun address() {
        val panel = panels.open("检测 HTTPS 播放地址")
        val text = panel.field("https://", true)
        val error = panel.feedback()
        panel.action("粘贴") {
            val clipboard = ui.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val first = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
            // Only the first clip item's text is used, cut to at most 4096 characters.
            first?.text?.let { text.setText(it.take(4096)) }
        }
        panel.action("检测", true) {
            val address = text.text.toString().trim()
            // On rejection the error line is shown and no probe starts.
            if (!MediaAddress.accepts(address)) {
                error.text = "请输入不含凭据的 HTTPS 地址"
                error.visibility = View.VISIBLE
                return@action
            }
            error.visibility = View.GONE
            val result = panels.open("地址检测")
            result.message("正在检测…")
            work.execute {
                // A thrown exception and a null result are both treated as failure; true marks an
                // HLS playlist.
                val hls = runCatching { StreamSource.probe(address) }.getOrNull()
                ui.runOnUiThread {
                    // Drops the result if the user has already left the result panel.
                    if (ui.isDestroyed || !result.isShowing) return@runOnUiThread
                    if (hls == null) {
                        result.status("无法读取有效的音视频，请核对地址与访问权限。")
                        result.action("重新输入", true) { panels.pop() }
                        return@runOnUiThread
                    }
                    result.status("${Uri.parse(address).host}\n${if (hls) "HLS 播放列表" else "音视频直连"}")
                    result.action("播放", true) {
                        // Keep at most 20 remembered streams, dropping the oldest.
                        if (streams.size >= 20) streams.remove(streams.keys.first())
                        streams[address] = hls
                        remote(address, hls)
                    }
                }
            }
        }
    }

    private fun search() {
        val panel = panels.open("搜索")
        val text = panel.field("输入媒体名称")
        panel.action("搜索", true) {
            val query = text.text.toString().trim()
            // Candidates are rebuilt on every search from local entries, this session's probed
            // streams and privateMatches, and each is paired with its own play lambda.
            val matches =
                library.local().map { "本地 · ${it.name}" to { local(it) } } +
                        streams.map { (address, hls) -> "云播 · ${Uri.parse(address).host} ${Uri.parse(address).lastPathSegment.orEmpty()}" to { remote(address, hls) } } +
                        privateMatches().map { (label, play) -> label to { playPrivate(play) } }
            val list = matches
                .filter { query.isNotEmpty() && it.first.contains(query, true) }
            panels.open("搜索结果").let { result ->
                if (list.isEmpty()) result.message("当前本机索引、本次云播和已加载的授权目录没有匹配项。")
                list.forEach { (label, play) -> result.action(label) { play() } }
            }
        }
    }

    private fun privacy() {
        val panel = panels.open("播放与隐私")
        panel.check("记住本地播放位置", library.remember) { library.remember = it }
        panel.action("清除播放记录") {
            // History is cleared only when the confirm decision is taken, not when this panel
            // opens.
            panels.open("清除本机播放记录？", R.drawable.v2_clear).let {
                it.message("将清除播放顺序及保存的位置，收藏仍可使用。")
                it.decision("清除") {
                    library.clearHistory()
                    update()
                }
            }
        }
    }

    private fun timer() {
        val remain = (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
        panels.open(
            if (remain > 0) "定时 · 剩余 ${(remain + 59999) / 60000} 分钟"
            else "定时停止"
        ).let { panel ->
            listOf(15, 30, 60, 90, 0).forEach { minutes ->
                panel.action(if (minutes == 0) "关闭定时" else "$minutes 分钟") {
                    // A choice of 0 cancels the timer; notice then reads deadline as just set to
                    // pick its text.
                    restoreTimer(if (minutes == 0) 0 else SystemClock.elapsedRealtime() + minutes * 60_000L)
                    panels.pop()
                    notice(if (deadline > 0) "已设置定时停止" else "定时已关闭")
                }
            }
        }
    }

    /**
     * A null requested lists the tree root; otherwise the given child folder is listed.
     */
    private fun folder(title: String, requested: Uri?) {
        val panel = panels.open(title)
        val tree = library.tree
        if (tree == null) {
            panel.message("请选择并授权要浏览的本地文件夹。")
            panel.action("选择目录", true) { treePicker() }
            return
        }
        panel.message("正在读取授权目录…")
        val load = ++folderLoad
        work.execute {
            val loaded = runCatching { DeviceLibrary.list(ui, Uri.parse(tree), requested) }.getOrNull()
            ui.runOnUiThread {
                // Stale results are dropped if the panel closed, the activity is gone or a newer
                // load started.
                if (!panel.isShowing || ui.isDestroyed || load != folderLoad) return@runOnUiThread
                panel.body.removeAllViews()
                if (loaded == null) panel.message("无法读取目录，请重新授权。")
                else {
                    // Stored on the panel as well as run at once, so the library's directory
                    // matches the listing being shown.
                    panel.onReveal = {
                        library.directoryUri = loaded.first
                        library.directory = loaded.second
                        update()
                    }
                    panel.onReveal()
                    // Only the root browsing mode shows subfolders; the other modes list files
                    // only, and a folder tap reopens with the same title so the mode is kept.
                    val items = loaded.second.filter { title == "目录" || !it.folder }
                    when {
                        // The check that the last played file is in this directory comes before
                        // the empty check, so it wins when both apply.
                        title == "同目录" && !library.sameDirectory() ->
                            panel.message("当前目录不含上次播放的文件。请选择该文件所在目录。")
                        items.isEmpty() -> panel.message("此目录暂无可显示的媒体")
                        else -> items.forEach { entry ->
                            panel.action(if (entry.folder) "文件夹　${entry.name}" else entry.name) {
                                if (entry.folder) folder(title, Uri.parse(entry.uri)) else local(entry)
                            }
                        }
                    }
                }
                // The re-pick action is added after every outcome, success or failure.
                panel.action("选择目录") { treePicker() }
            }
        }
    }

    private fun about() {
        val version = ui.packageManager.getPackageInfo(ui.packageName, 0).versionName
        panels.open("协议与关于 · $version").let { panel ->
            panel.message("应用包名　${ui.packageName}")
            panel.action("用户服务协议") { legalPage("terms") }
            panel.action("隐私政策") { legalPage("privacy") }
        }
    }

    private fun device() {
        panels.open("设备与安全").let { panel ->
            panel.message("当前设备  ${Build.MANUFACTURER} ${Build.MODEL}\nAndroid ${Build.VERSION.RELEASE}")
            panel.action("解除播放器关联并删除相关数据") { unlink() }
            panel.action("应用权限") {
                // Opens the system details screen for this package through a package: URI.
                ui.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ui.packageName}")))
            }
        }
    }

    /**
     * Two keys lead to the same favorites panel, and an unknown key does nothing.
     */
    fun open(key: String) = when (key) {
        "同目录" -> folder(key, library.directoryUri)
        "本地媒体" -> entries(key, library.local(), true)
        "目录" -> folder(key, null)
        "搜索" -> search()
        "定时" -> timer()
        "收藏", "我的收藏" -> entries("我的收藏", library.favorites())
        "播放记录" -> entries(key, library.history())
        "粘贴并检测" -> address()
        "播放与隐私" -> privacy()
        "协议与关于" -> about()
        "设备与安全" -> device()
        else -> Unit
    }
}
