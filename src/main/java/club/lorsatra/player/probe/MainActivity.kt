/*
 * Hosts the media player screen: onCreate builds the screen, the panel overlay, the actions and
 * the cloud browser, then drives most navigation through PlaybackLifecycle. Its PlaybackSurface
 * callbacks open a local or remote stream in an ExoPlayer shown by a PlayerView, or pass a page to
 * NativeCloud. Before any of that, onCreate reads the association epoch and pending flag. If they
 * cannot be read or an unlink is pending, the activity shows a maintenance screen and leaves its
 * lateinit state unset, which is why many methods check maintenance or isInitialized first. Back
 * handling is layered: an open panel pops first, then the media or cloud page, whether back comes
 * from predictive callbacks, keys, mouse buttons or swipes. Saved state carries the association
 * epoch and is used only when that epoch still matches.
 */
package club.lorsatra.player.probe

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.window.BackEvent
import android.window.OnBackAnimationCallback
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.ContentDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView

import org.json.JSONException

import java.util.concurrent.Executors

class MainActivity : Activity() {
    /**
     * Single background thread for rememberDocument's display-name queries, so the content
     * resolver is never queried on the UI thread; onDestroy shuts it down.
     */
    private val metadata = Executors.newSingleThreadExecutor()
    /**
     * openMedia requires this holder and playerView to be empty before attaching, and releaseLocal
     * empties both. The Boolean results of release decide whether closing counts as failed.
     */
    private val player = RetainedResource<ExoPlayer>()
    private val playerView = RetainedResource<PlayerView>()
    /**
     * Cleared in releaseLocal before anything is released, so listener events from a player on its
     * way out are ignored.
     */
    private var localCallbacksActive = false
    /**
     * Set only for local documents (hls == null), so localPositionMs checkpoints positions for
     * files but never for remote streams.
     */
    private var playingDocument: String? = null
    /**
     * Set before a picker launches and cleared when its result arrives. While set, a second picker
     * cannot be opened. It is saved in instance state so a result that arrives after recreation is
     * still accepted.
     */
    private var pickerPending = false
    private var treePending = false
    /**
     * Non-null exactly while an OnBackInvokedCallback is registered; invoking it unregisters that
     * callback.
     */
    private var removeBackHandler: (() -> Unit)? = null
    private lateinit var swipes: SwipeBack
    /**
     * Key code and back layer captured on the first ACTION_DOWN of a back shortcut and compared
     * again on ACTION_UP in dispatchKeyEvent.
     */
    private var heldBackKey = 0
    private var heldLayer: Any? = null
    /**
     * Set when the association cannot be read, when an unlink is pending, or once erasure begins.
     * After that, lifecycle, input and rendering methods skip their normal work.
     */
    private var maintenance = false
    /**
     * Guards resumeErasure so only one handoff or erase thread runs at a time.
     */
    private var erasing = false
    /**
     * Association epoch read at creation, or -1 when it could not be read. It is written into
     * saved state and compared on restore, so state from an earlier association is discarded.
     */
    private var sessionEpoch = 0L

    private lateinit var device: DeviceLibrary
    private lateinit var association: PlayerAssociation

    /**
     * Delegates to screen, so it is only usable after screen is assigned in onCreate.
     */
    private val surface: FrameLayout
        get() = screen.surface

    private lateinit var playback: PlaybackLifecycle
    private lateinit var screen: PlayerScreen
    private lateinit var panels: Panels
    /**
     * Page that leaving media returns to. startMedia records it only when it comes from a
     * non-media page, so switching from one media item to another keeps the original parent.
     */
    private var mediaParent: PlaybackSelection = PlaybackSelection.Empty
    /**
     * Closure from panels.suspendStack that restores the panels that were open before media
     * started. leaveMedia runs it once and then drops it.
     */
    private var mediaPanels: (() -> Unit)? = null
    /**
     * Restore action installed by the search action. It navigates back to the page the search
     * began on and reopens the suspended panels, and it is consumed at most once.
     */
    private var searchPanels: (() -> Unit)? = null
    private lateinit var cloud: NativeCloud
    private lateinit var actions: PlayerActions
    private var imeVisible = false
    /**
     * Last status-bar state applied by refreshChrome, so the window flags change only on a
     * transition.
     */
    private var suppressStatusBar = false

    override fun onCreate(state: Bundle?) {
        setTheme(R.style.PlayerTheme)
        association = PlayerAssociation(this)
        // Any failure while reading the association yields null, which means unreadable. Otherwise
        // the pair holds the epoch and whether an unlink is pending.
        val unlink = try {
            association.epoch to association.pending
        } catch (_: Exception) {
            null
        }
        sessionEpoch = unlink?.first ?: -1L
        // The saved bundle is used only if the association was readable, no unlink is pending and
        // the saved epoch equals the current one. Example: saved epoch 3 with current epoch 4
        // gives a null bundle, so super.onCreate and every restore below start fresh.
        val bundle = state?.takeIf {
            unlink != null && !unlink.second && it.getLong("associationEpoch", 0L) == sessionEpoch
        }
        // super.onCreate runs before the maintenance returns below, so the framework's creation
        // contract holds on every path.
        super.onCreate(bundle)
        if (unlink == null) {
            maintenance = true
            maintenanceScreen("暂时无法读取此设备的关联状态，请重试。", true, ::recreate)
            return
        }
        // A pending unlink goes straight to erasure, and none of the player UI is built.
        if (unlink.second) {
            maintenance = true
            resumeErasure()
            return
        }
        // Marks that the full UI was built in this process. resumeErasure then hands off to
        // UnlinkRestartActivity instead of erasing in place.
        usedInProcess = true
        device = DeviceLibrary(this)
        // Tab selection ignores the current selection and drops any pending search restore. A
        // cloud-to-cloud switch first tries cloud.switchRoot so the page changes in place and only
        // the page is recorded. Every other switch does a full navigate.
        screen = PlayerScreen(
            this,
            ::chooseFile,
            ::menu,
            { selection ->
                if (selection != playback.selection) {
                    searchPanels = null
                    cloud.userTab()
                    if (
                        selection is PlaybackSelection.Cloud &&
                        playback.selection is PlaybackSelection.Cloud &&
                        cloud.switchRoot(selection.page)
                    ) {
                        playback.rememberCloudPage(selection.page)
                        render()
                    } else {
                        navigate(selection)
                    }
                }
            },
        )
        // The root frame stacks the screen under the panel overlay, and SwipeBack watches touches
        // on this frame.
        val layout = FrameLayout(this)
        setContentView(layout.also {
            it.addView(screen.root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // Panels gets updateBackHandler as its callback, so the back registration can follow
            // whether a panel is open.
            panels = Panels(this, screen.root, ::updateBackHandler)
            it.addView(panels.overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            swipes = SwipeBack(
                it,
                ::backLayer,
                ::backToContent,
            )
            // The accessibility back action is offered only while backLayer returns something.
            SwipeBack.accessibility(screen.root, { backLayer() != null }, ::backToContent)

            // The window draws behind the system bars, and the insets listener below turns them
            // into padding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false)
            else window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

            // Pads the root by the system bars, the display cutout and the keyboard, and records
            // whether the keyboard is showing.
            it.setOnApplyWindowInsetsListener { view, windowInsets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    imeVisible = windowInsets.isVisible(WindowInsets.Type.ime())
                    val sides = windowInsets.getInsets(
                        WindowInsets.Type.systemBars() or
                            WindowInsets.Type.displayCutout() or
                            WindowInsets.Type.ime(),
                    )
                    view.setPadding(sides.left, sides.top, sides.right, sides.bottom)
                } else {
                    // Before API 30 a bottom inset above 100 dp counts as a keyboard. Example: at
                    // density 2.75 the threshold is 275 px, so a 126 px navigation bar is not a
                    // keyboard and an 800 px inset is.
                    imeVisible = windowInsets.systemWindowInsetBottom >
                        resources.displayMetrics.density * 100
                    view.setPadding(
                        windowInsets.systemWindowInsetLeft,
                        windowInsets.systemWindowInsetTop,
                        windowInsets.systemWindowInsetRight,
                        windowInsets.systemWindowInsetBottom,
                    )
                }
                // Keyboard visibility feeds the status-bar and embedded-layout choices in
                // refreshChrome. The insets are then returned unconsumed.
                refreshChrome()
                windowInsets
            }
        })
        // The search callback captures the current page and the suspended panel stack in
        // searchPanels before running the search. Finishing the search can then return to that
        // page and reopen those panels. The last two callbacks reset to the empty page and start
        // an unlink.
        actions = PlayerActions(
            this,
            device,
            panels,
            ::openEntry,
            { address, hls -> startMedia(PlaybackSelection.Remote(address, hls)) },
            ::chooseFile,
            ::chooseTree,
            { cloud.legal(it) },
            { cloud.searchable() },
            { select -> val page = playback.selection; val stack = panels.suspendStack(); searchPanels = { navigate(page); stack?.invoke() }; select() },
            ::refreshRecent,
            screen::message,
            { panels.clear(); mediaPanels = null; navigate(PlaybackSelection.Empty) },
            ::confirmUnlink,
        )

        // Defaults to "cast" without saved state. backToContent returns to this page when leaving
        // the "library" page.
        screen.privateParent = bundle?.getString("privateParent") ?: "cast"
        // The parent callback records where the library was opened from before navigating to it.
        // The failure callback marks the playback surface failed.
        cloud = NativeCloud(
            this,
            surface,
            screen.castRoot,
            screen.accountRoot,
            panels,
            ::refreshChrome,
            { val search = searchPanels; searchPanels = null; search?.invoke() },
            ::menu,
            { parent ->
                screen.privateParent = parent
                navigate(PlaybackSelection.Cloud("library"))
            },
            { navigate(PlaybackSelection.Cloud(it)) },
            { if (playback.selection is PlaybackSelection.Cloud) playback.select(playback.selection) },
            { playback.surfaceFailed() },
        )
        // Receives the filtered bundle, so a stale or missing saved state restores nothing.
        cloud.restore(bundle)

        // The trailing lambda, passed as PlaybackLifecycle's last argument, re-renders the screen
        // and shows the surface error message.
        playback = PlaybackLifecycle(
            object : PlaybackSurface {
                // A local selection opens with hls = null, meaning a content document, while a
                // remote one passes its own HLS flag. A cloud page is handed to NativeCloud.
                override fun open(selection: PlaybackSelection) = when (selection) {
                    PlaybackSelection.Empty -> Unit
                    is PlaybackSelection.Local -> openMedia(selection.uri, selection.positionMs, hls = null)
                    is PlaybackSelection.Remote -> openMedia(selection.address, selection.positionMs, hls = selection.hls)
                    is PlaybackSelection.Cloud -> cloud.open(selection.page)
                }

                @Throws(JSONException::class)
                override fun localPositionMs(): Long? {
                    val position = player.value?.currentPosition ?: return null
                    playingDocument?.let { device.checkpoint(it, position) }
                    return position
                }

                // Local playback is released before the cloud closes. A failed local release turns
                // any cloud result into Failed.
                override fun close(completed: (CloseResult) -> Unit) {
                    val released = releaseLocal()
                    cloud.close { result ->
                        completed(if (released) result else CloseResult.Failed)
                    }
                }
            },
        ) {
            render()
            screen.message(getString(R.string.surface_error))
        }

        treePending = bundle?.getBoolean("treePending") ?: false
        // Names are restored as two parallel lists zipped pairwise. zip stops at the shorter list,
        // so a URI without a matching name is skipped.
        bundle?.getStringArrayList("recentUris")
            ?.zip(bundle.getStringArrayList("recentNames").orEmpty())
            ?.forEach { (uri, name) -> device.name(uri, name) }
        refreshRecent()
        actions.warmFolder()
        actions.restoreTimer(bundle?.getLong("deadline") ?: 0L)
        // The failure flag is restored before the selections, so the playback.failed checks below
        // see it.
        if (bundle?.getBoolean("playbackFailed") == true) playback.surfaceFailed()
        pickerPending = bundle?.getBoolean("pickerPending") ?: false
        // A saved local selection reopens at its position, clamped so it is never negative.
        bundle?.getString("localUri")?.let { uri ->
            playback.select(
                PlaybackSelection.Local(uri, bundle.getLong("positionMs").coerceAtLeast(0L)),
            )
        }
        bundle?.getString("cloudPage")?.let { page -> playback.select(PlaybackSelection.Cloud(page)) }
        // After a finished unlink, shows the account page with a notice panel, unless playback has
        // failed. A failure to acknowledge the notice is swallowed.
        if (association.notice) {
            if (!playback.failed) {
                playback.select(PlaybackSelection.Cloud("account"))
                panels.open("已解除播放器关联").also { notice ->
                    notice.message("此设备上的通行证关联和相关数据已删除。本地媒体和收藏已保留。")
                    notice.action("知道了", true, panels::pop)
                }
                runCatching { association.acknowledge() }
            }
        }
        if (!playback.failed) render()
        // The startup animation plays only on a fresh start, and only once per process, because
        // coldStartSeen lives in the companion object.
        if (bundle == null && !coldStartSeen) StartupMotion.show(this, layout)
        coldStartSeen = true
    }

    /**
     * Does nothing once maintenance has begun. The association revision is captured when the sheet
     * opens, so a confirmation after the account state changed asks the user to confirm again
     * instead of erasing.
     */
    internal fun confirmUnlink() {
        if (maintenance) return
        val revision = cloud.associationRevision
        panels.open("解除播放器关联并删除相关数据？", R.drawable.v2_lock).also { sheet ->
            sheet.message(
                "将删除此设备上播放器的通行证登录、头像、云媒体目录和播放授权。原始媒体、本地媒体库、收藏、文件访问权限和设置会保留。通行证、云端权益及学习进度会保留。",
            )
            sheet.decision("确认解除并删除") {
                if (maintenance) return@decision
                if (revision != cloud.associationRevision) {
                    panels.pop()
                    panels.open("账号状态已变化").also {
                        it.message("请重新确认要解除此设备上的播放器关联。")
                        it.action("知道了", true, panels::pop)
                    }
                    return@decision
                }
                // The erase request is persisted before anything is torn down. If saving it fails,
                // the sheet closes and the player keeps running untouched.
                try {
                    association.begin()
                } catch (_: Exception) {
                    panels.pop()
                    screen.message("未能保存清理请求，请重试。")
                    return@decision
                }
                // Teardown order: enter maintenance, drop the restore closures, stop paging, block
                // the cloud browser, destroy playback, release the local player, then erase.
                maintenance = true
                mediaPanels = null
                searchPanels = null
                screen.stopPaging()
                cloud.blockForErasure()
                playback.destroy()
                releaseLocal()
                resumeErasure()
            }
        }
    }

    /**
     * Replaces the whole content view with a centred message. The retry button appears only when
     * canRetry is set, and it runs resumeErasure unless another action is given.
     */
    private fun maintenanceScreen(message: String, canRetry: Boolean, retry: () -> Unit = ::resumeErasure) {
        val style = ProductViews(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(style.canvas)
            setPadding(style.dp(24), style.dp(20), style.dp(24), style.dp(20))
            addView(style.text(message, 17, style.ink, true))
            if (canRetry) {
                addView(
                    style.bannerButton("重试", R.drawable.v2_lock, retry),
                    style.row(12),
                )
            }
        })
    }

    /**
     * If the UI was built in this process, erasure is handed to UnlinkRestartActivity, and a
     * RuntimeException from the handoff offers a retry. Otherwise the erase runs on a named
     * background thread and reports back on the UI thread.
     */
    internal fun resumeErasure() {
        if (erasing) return
        erasing = true
        maintenanceScreen("正在清理此设备的播放器关联…", canRetry = false)
        if (usedInProcess) {
            try {
                UnlinkRestartActivity.handoff(this)
            } catch (_: RuntimeException) {
                erasing = false
                maintenanceScreen("尚未完成清理，请重试。", canRetry = true)
            }
            return
        }
        Thread({
            val completed = try {
                association.eraseBeforeBrowserStarts()
                true
            } catch (_: Exception) {
                false
            }
            runOnUiThread {
                // A result that arrives after the activity is finishing or destroyed is dropped,
                // and erasing stays set.
                if (isFinishing || isDestroyed) return@runOnUiThread
                erasing = false
                // On success, recreate reads the association again; an acknowledged or cleared
                // unlink then leads to the normal UI.
                if (completed) recreate()
                else maintenanceScreen("尚未完成清理。请检查设备存储空间后重试。", canRetry = true)
            }
        }, "player-unlink").start()
    }

    /**
     * During maintenance, or when the saved epoch no longer matches, an empty bundle is passed on,
     * so no stale view state is restored.
     */
    override fun onRestoreInstanceState(state: Bundle) {
        val fresh = state.getLong("associationEpoch", 0L) == sessionEpoch
        if (maintenance || !fresh) {
            super.onRestoreInstanceState(Bundle())
            return
        }
        super.onRestoreInstanceState(state)
    }

    /**
     * Orientation, screen height and font scale feed the layout choices made during render, so a
     * configuration change re-renders in place.
     */
    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        if (!maintenance) render()
    }

    /**
     * Stored positions are milliseconds and are shown as minutes:seconds only when positive.
     * Example: 125000 ms becomes 125 s, which gives "2:05".
     */
    internal fun refreshRecent() {
        val recent = device.history()
        screen.counts(device.local().size, recent.size, device.favorites().size)
        screen.recent(
            recent.associate { entry ->
                val played = device.position(entry.uri) / 1000
                entry.uri to buildString {
                    append(entry.name)
                    if (played > 0) append("  ·  %d:%02d".format(played / 60, played % 60))
                }
            },
        ) { uri -> openEntry(DeviceLibrary.Entry(uri, device.title(uri))) }
    }

    /**
     * Title choice: a local entry uses its library title. A remote stream uses its last path
     * segment, so ".../live/index.m3u8" shows "index.m3u8", or the fixed label when the segment is
     * blank or missing.
     */
    private fun render() {
        if (maintenance) return
        val selection = playback.selection
        val title = when (selection) {
            is PlaybackSelection.Local -> device.title(selection.uri)
            is PlaybackSelection.Remote -> Uri.parse(selection.address).lastPathSegment?.takeIf { it.isNotBlank() } ?: "云播"
            else -> getString(R.string.local_file)
        }
        if (selection is PlaybackSelection.Local) screen.favorite(device.favorite(selection.uri))
        screen.show(selection, title)
        refreshChrome()
        updateBackHandler()
    }

    /**
     * Also reached from the insets listener, which can fire before playback or cloud is assigned,
     * so both are checked.
     */
    internal fun refreshChrome() {
        if (maintenance || !::playback.isInitialized || !::cloud.isInitialized) return
        // The status bar is hidden only when all four hold: a cloud page, an embedded view shown,
        // the keyboard up, and landscape orientation.
        val covert = playback.selection is PlaybackSelection.Cloud &&
            cloud.embeddedVisible && imeVisible &&
            resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        if (covert != suppressStatusBar) {
            suppressStatusBar = covert
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.let {
                    if (covert) it.hide(WindowInsets.Type.statusBars())
                    else it.show(WindowInsets.Type.statusBars())
                }
            } else {
                window.decorView.systemUiVisibility =
                    if (covert) window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
                    else window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
            }
        }
        // While a panel is open, the screen's descendants are hidden from accessibility. The
        // layout counts as constrained with a keyboard, a height under 520 dp or a font scale
        // above 1.3; for example, a font scale of 1.5 is constrained.
        if (playback.selection is PlaybackSelection.Cloud) {
            screen.root.importantForAccessibility =
                if (panels.current == null) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            val constrained = imeVisible ||
                resources.configuration.screenHeightDp < 520 ||
                resources.configuration.fontScale > 1.3f
            screen.embeddedLayout(cloud.embeddedVisible, constrained || cloud.showingPlayer)
        }
    }

    /**
     * Returns what back would act on: the top panel, the media selection, or the cloud page's own
     * layer. Null means back has nothing to undo here. The returned object is also compared by
     * dispatchKeyEvent to detect a stale press.
     */
    internal fun backLayer(): Any? {
        if (!::playback.isInitialized) return null
        return panels.current ?: when (val selection = playback.selection) {
            is PlaybackSelection.Local, is PlaybackSelection.Remote -> selection
            is PlaybackSelection.Cloud -> cloud.backLayer
            PlaybackSelection.Empty -> null
        }
    }

    /**
     * On API 34 and later a callback stays registered so root gestures reach predictiveBack. On
     * API 33 one is registered only while a panel or non-empty selection exists, which otherwise
     * leaves back to the system. Below API 33 nothing is registered and dispatchKeyEvent handles
     * back.
     */
    internal fun updateBackHandler() {
        if (!::playback.isInitialized) return
        val predictive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            panels.current != null || playback.selection != PlaybackSelection.Empty
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (predictive && removeBackHandler == null) {
                val callback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) predictiveBack() else OnBackInvokedCallback { backToContent() }
                onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
                removeBackHandler = { onBackInvokedDispatcher.unregisterOnBackInvokedCallback(callback) }
            } else if (!predictive) {
                removeBackHandler?.invoke()
                removeBackHandler = null
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun predictiveBack(): OnBackInvokedCallback = object : OnBackAnimationCallback {
        // Holds whether the current gesture began with nothing to go back to. It is reset after
        // every invoke and cancel, so each gesture starts clean.
        private var fromRoot = false
        // A gesture that starts with no back layer does nothing when invoked.
        override fun onBackStarted(event: BackEvent) {
            fromRoot = backLayer() == null
        }

        override fun onBackCancelled() {
            fromRoot = false
        }

        // If the layers have emptied since the gesture began, with no panel and an empty
        // selection, the activity finishes instead of going back.
        override fun onBackInvoked() {
            if (!fromRoot) {
                if (panels.current == null &&
                    playback.selection == PlaybackSelection.Empty
                ) {
                    finishAfterTransition()
                } else {
                    backToContent()
                }
            }
            fromRoot = false
        }
    }

    /**
     * Nothing happens for the current selection or when PlaybackLifecycle refuses the change, and
     * a failed surface is not re-rendered.
     */
    private fun navigate(selection: PlaybackSelection) {
        if (selection == playback.selection || !playback.select(selection)) return
        if (!playback.failed) render()
    }

    /**
     * The parent page and its panel stack are captured only when leaving a non-media page, so
     * chained media keep the first parent.
     */
    private fun startMedia(selection: PlaybackSelection) {
        val leaving = playback.selection
        if (leaving !is PlaybackSelection.Local && leaving !is PlaybackSelection.Remote) {
            mediaParent = leaving
            mediaPanels = panels.suspendStack()
        }
        navigate(selection)
    }

    private fun leaveMedia() {
        navigate(mediaParent)
        refreshRecent()
        // mediaPanels is cleared before it runs, so the panel restore happens only once.
        mediaPanels?.also { mediaPanels = null }?.invoke()
    }

    /**
     * An open panel always pops first. Media returns to its parent page, and cloud pages follow
     * the order in the comment below.
     */
    internal fun backToContent() {
        if (panels.current != null) {
            panels.pop()
            return
        }
        when (val selection = playback.selection) {
            is PlaybackSelection.Local, is PlaybackSelection.Remote -> leaveMedia()
            is PlaybackSelection.Cloud -> {
                val fromCloudLibrary = selection.page == "library"
                val search = searchPanels
                // The cloud page goes back first; otherwise leave to the parent
                // page. Panels stacked before a search are restored afterwards.
                if (cloud.back()) {
                    // After an in-page cloud back, the search restore runs only once the embedded
                    // view is gone.
                    if (!cloud.embeddedVisible && search != null) {
                        searchPanels = null
                        search()
                    }
                } else {
                    // Leaving the library returns to the page recorded in privateParent; any other
                    // cloud page returns to the empty page.
                    val parent = if (fromCloudLibrary) {
                        PlaybackSelection.Cloud(screen.privateParent)
                    } else {
                        PlaybackSelection.Empty
                    }
                    navigate(parent)
                    if (search != null) {
                        searchPanels = null
                        search()
                    }
                }
            }
            PlaybackSelection.Empty -> Unit
        }
    }

    /**
     * During maintenance, or before swipes exists, touches bypass swipe handling.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        if (maintenance || !::swipes.isInitialized) super.dispatchTouchEvent(event)
        else swipes.dispatch(event) { super.dispatchTouchEvent(it) }

    /**
     * A mouse back button press is consumed and its release goes back, but only while a back layer
     * exists. Other button actions pass through.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (!maintenance && ::playback.isInitialized && backLayer() != null &&
            event.actionButton == MotionEvent.BUTTON_BACK
        ) {
            return when (event.actionMasked) {
                MotionEvent.ACTION_BUTTON_RELEASE -> true.also { backToContent() }
                MotionEvent.ACTION_BUTTON_PRESS -> true
                else -> super.dispatchGenericMotionEvent(event)
            }
        }
        return super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (maintenance || !::playback.isInitialized) return super.dispatchKeyEvent(event)
        val layer = backLayer()
        // Before API 33, the system back key is handled here for any non-empty selection, because
        // no back callback is registered there.
        val legacyBack = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
            event.keyCode == KeyEvent.KEYCODE_BACK &&
            playback.selection != PlaybackSelection.Empty
        // Key down is consumed, and the key and layer are recorded on the first event only, so
        // auto-repeat keeps the original layer.
        if (event.action == KeyEvent.ACTION_DOWN &&
            (SwipeBack.shortcut(event) || legacyBack) && (layer != null || legacyBack)
        ) {
            if (event.repeatCount == 0) {
                heldBackKey = event.keyCode
                heldLayer = layer
            }
            return true
        }
        // A completed press whose layer changed elsewhere is a stale cancel.
        if (event.action == KeyEvent.ACTION_UP && event.keyCode == heldBackKey) {
            val stale = event.isCanceled || heldLayer != layer
            heldBackKey = 0
            if (!stale) backToContent()
            heldLayer = null
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The literal title is written as a name only when the library's title already equals it. The
     * real display name then replaces it from the background query.
     */
    private fun rememberDocument(uri: Uri) {
        val key = uri.toString()
        if (device.title(key) == "本地文件") device.name(key, "本地文件")
        // The display-name query runs off the UI thread, and any RuntimeException leaves the name
        // unchanged. The update is applied on the UI thread unless the activity is destroyed, and
        // the shown title changes only if that document is still playing.
        metadata.execute {
            val name = try {
                contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
            } catch (_: RuntimeException) {
                null
            }
            if (!name.isNullOrBlank()) runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                device.name(key, name)
                refreshRecent()
                if ((playback.selection as? PlaybackSelection.Local)?.uri == key) screen.title(name)
            }
        }
    }

    /**
     * Toggling a favorite applies only to a local selection. Every other action goes to
     * PlayerActions.
     */
    internal fun menu(action: String) {
        if (action == "切换收藏") {
            (playback.selection as? PlaybackSelection.Local)?.uri?.let { uri ->
                device.toggle(uri)
                screen.favorite(device.favorite(uri))
                refreshRecent()
            }
            return
        }
        actions.open(action)
    }

    internal fun openEntry(entry: DeviceLibrary.Entry) {
        device.name(entry.uri, entry.name)
        // Opens the entry at its saved library position.
        startMedia(PlaybackSelection.Local(entry.uri, device.position(entry.uri)))
    }

    internal fun chooseTree() {
        // Only one picker of either kind can be pending. The flag is set before launch and cleared
        // again if no activity can handle the intent.
        if (treePending || pickerPending) return
        try {
            treePending = true
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
                ),
                PICK_TREE,
            )
        } catch (_: ActivityNotFoundException) {
            treePending = false
            screen.message("系统目录选择器不可用。")
        }
    }

    internal fun chooseFile() {
        // The file picker is also refused while the playback surface has failed.
        if (pickerPending || playback.failed) return
        try {
            pickerPending = true
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("video/*", "audio/*"))
                    .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION),
                PICK_FILE,
            )
        } catch (_: ActivityNotFoundException) {
            pickerPending = false
            screen.message("系统文件选择器不可用。")
        } catch (_: SecurityException) {
            pickerPending = false
            screen.message("系统未允许打开文件选择器。")
        }
    }

    @Suppress("DEPRECATION")
    @Deprecated("使用系统文件选择器结果接口")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (maintenance) return
        // A tree result counts only when its flag is still pending, the result is OK, the URI is a
        // tree URI and its scheme is content. The read grant is made persistable before the folder
        // is reset.
        if (requestCode == PICK_TREE && treePending) {
            treePending = false
            val tree = data?.data
            if (resultCode == RESULT_OK && tree != null && DocumentsContract.isTreeUri(tree) &&
                tree.scheme == "content"
            ) {
                try {
                    contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    actions.resetTree(tree)
                } catch (_: SecurityException) {
                    screen.message("无法获取目录读取权限。")
                }
            }
            return
        }
        // File results are ignored unless a file pick is pending. Cancellation or a failed surface
        // simply clears the flag.
        if (requestCode != PICK_FILE || !pickerPending) return
        pickerPending = false
        if (resultCode != RESULT_OK || playback.failed) return
        val uri = data?.data
        // Only URIs accepted by isLocalDocument are played; anything else shows a message and
        // stops.
        if (uri == null || !PlaybackLifecycle.isLocalDocument(uri.toString())) {
            return screen.message("只接受系统选择器授权的本地文件。")
        }
        // A persistable grant is taken only when the picker offered one. A SecurityException there
        // is ignored and playback still starts.
        if (data.flags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION != 0) {
            try {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: SecurityException) {
            }
        }
        rememberDocument(uri)
        startMedia(PlaybackSelection.Local(uri.toString(), device.position(uri.toString())))
    }

    private fun openMedia(address: String, positionMs: Long, hls: Boolean?) {
        // Throws IllegalStateException if a player or view is still attached, so releaseLocal must
        // run before each open.
        check(player.value == null && playerView.value == null)
        val nativePlayer = ExoPlayer.Builder(this).build()
        player.attach(nativePlayer)
        localCallbacksActive = true
        playingDocument = if (hls == null) address else null
        // Ensures device.opened is recorded only once for this player, on the first READY state of
        // a local document.
        var counted = false
        // The true argument lets ExoPlayer manage audio focus, and becoming-noisy events pause
        // playback.
        nativePlayer.setAudioAttributes(AudioAttributes.DEFAULT, true)
        nativePlayer.setHandleAudioBecomingNoisy(true)
        nativePlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Events are ignored from a player that is no longer current, after releaseLocal,
                // or after the surface failed.
                if (player.value != nativePlayer || !localCallbacksActive || playback.failed) return
                if (state == Player.STATE_READY) {
                    screen.message("")
                    if (!counted && hls == null) {
                        counted = true
                        device.opened(address)
                        refreshRecent()
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                if (player.value != nativePlayer || !localCallbacksActive || playback.failed) return
                // Leaving media releases this player through PlaybackLifecycle before the error
                // panel opens, and no panel opens if that step fails the surface.
                leaveMedia()
                if (playback.failed) return
                panels.open("无法播放").also {
                    it.message(if (hls == null) getString(R.string.media_error) else "请检查格式、网络及访问权限。")
                    it.action("知道了", true, panels::pop)
                }
            }
        })
        val view = PlayerView(this).also { playerView.attach(it) }
        view.setShowPreviousButton(false)
        view.setShowNextButton(false)
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        view.setDefaultArtwork(getDrawable(R.drawable.registered_mark))
        view.player = nativePlayer
        // The settings and subtitle buttons are optional in the PlayerView layout, so a missing
        // view is skipped.
        view.findViewById<View>(androidx.media3.ui.R.id.exo_settings)?.setOnClickListener { mediaSettings(nativePlayer) }
        view.findViewById<View>(androidx.media3.ui.R.id.exo_subtitle)?.setOnClickListener { trackSettings(nativePlayer, C.TRACK_TYPE_TEXT, "字幕") }
        surface.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val item = MediaItem.fromUri(Uri.parse(address))
        // Local documents are read through ContentDataSource, and remote addresses through
        // StreamSource.
        val factory = if (hls == null) {
            DataSource.Factory { ContentDataSource(this) }
        } else {
            DataSource.Factory { StreamSource() }
        }
        // Only hls == true builds an HLS source. Both false and null use a progressive source.
        val source = when (hls) {
            true -> HlsMediaSource.Factory(factory).createMediaSource(item)
            else -> ProgressiveMediaSource.Factory(factory).createMediaSource(item)
        }
        nativePlayer.setMediaSource(source)
        // Seeking before prepare starts loading at the saved position, and playWhenReady false
        // leaves the media paused. The reading message stays until the first READY state clears
        // it.
        nativePlayer.seekTo(positionMs)
        nativePlayer.prepare()
        nativePlayer.playWhenReady = false
        if (!playback.failed) screen.message(getString(R.string.local_reading))
    }

    /**
     * Speed choices act on whichever player is current when tapped. The check mark compares the
     * current speed with each listed value exactly.
     */
    private fun mediaSettings(nativePlayer: ExoPlayer) {
        panels.open("播放设置").also { sheet ->
            sheet.action("播放速度") {
                panels.open("播放速度").also { speeds ->
                    listOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f).forEach { speed ->
                        speeds.action("${speed}×${if (nativePlayer.playbackParameters.speed == speed) " ✓" else ""}") {
                            player.value?.setPlaybackSpeed(speed)
                            panels.pop()
                        }
                    }
                }
            }
            sheet.action("音轨") {
                player.value?.let { trackSettings(it, C.TRACK_TYPE_AUDIO, "音轨") }
            }
        }
    }

    /**
     * The first entry clears overrides for the type. For subtitles it also disables text tracks,
     * while for audio it re-enables automatic selection.
     */
    private fun trackSettings(nativePlayer: ExoPlayer, type: Int, title: String) {
        val sheet = panels.open(title)
        val groups = nativePlayer.currentTracks.groups.filter { it.type == type }
        sheet.action(if (type == C.TRACK_TYPE_TEXT) "关闭字幕" else "自动选择") {
            player.value?.let {
                it.trackSelectionParameters = it.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(type)
                    .setTrackTypeDisabled(type, type == C.TRACK_TYPE_TEXT)
                    .build()
                panels.pop()
            }
        }
        // The running index counts only supported tracks across all groups, used in the fallback
        // label. Example: the third supported subtitle with no label or language is named "字幕 3".
        var index = 0
        groups.forEach { group ->
            for (offset in 0 until group.length) {
                if (!group.isTrackSupported(offset)) continue
                index += 1
                val format = group.getTrackFormat(offset)
                val label = format.label ?: format.language ?: "$title $index"
                sheet.action("$label${if (group.isTrackSelected(offset)) " ✓" else ""}") {
                    // The group is looked up again in the current tracks when tapped, so the
                    // override uses live track data. Nothing happens if the group has gone.
                    val current = player.value ?: return@action
                    val target = current.currentTracks.groups.firstOrNull {
                        it.mediaTrackGroup == group.mediaTrackGroup
                    } ?: return@action
                    current.trackSelectionParameters = current.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(type, false)
                        .setOverrideForType(TrackSelectionOverride(target.mediaTrackGroup, offset))
                        .build()
                    panels.pop()
                }
            }
        }
    }

    /**
     * Callbacks stop first, and the view is detached and removed before the player is released.
     * Both release calls always run, and the result is true only when both succeed.
     */
    private fun releaseLocal(): Boolean {
        localCallbacksActive = false
        playingDocument = null
        val viewReleased = playerView.release { view ->
            view.player = null
            surface.removeView(view)
        }
        val playerReleased = player.release { it.release() }
        return viewReleased && playerReleased
    }

    override fun onResume() {
        super.onResume()
        // Only while not in maintenance does playback resume.
        if (!maintenance) playback.resume()
    }

    override fun onPause() {
        // super.onPause runs in finally, so it is also reached on the maintenance return and when
        // any step throws.
        try {
            if (maintenance) return
            screen.stopPaging()
            cloud.pausing()
            playback.pause()
        } finally {
            super.onPause()
        }
    }

    override fun onSaveInstanceState(state: Bundle) {
        // During maintenance the framework's state is cleared after saving, so nothing from this
        // session survives.
        if (maintenance) {
            super.onSaveInstanceState(state)
            state.clear()
            return
        }
        state.putLong("associationEpoch", sessionEpoch)
        state.putString("privateParent", screen.privateParent)
        state.putBoolean("treePending", treePending)
        state.putLong("deadline", actions.deadline)
        cloud.save(state)
        state.putBoolean("pickerPending", pickerPending)
        // The snapshot is taken before the failure flag is written, and only one of localUri or
        // cloudPage is stored.
        val selection = playback.snapshot()
        state.putBoolean("playbackFailed", playback.failed)
        when (selection) {
            PlaybackSelection.Empty -> Unit
            is PlaybackSelection.Local -> {
                state.putString("localUri", selection.uri)
                state.putLong("positionMs", selection.positionMs)
            }
            // A remote stream is restored as the cast page, not as its address.
            is PlaybackSelection.Remote -> state.putString("cloudPage", "cast")
            is PlaybackSelection.Cloud -> state.putString("cloudPage", selection.page)
        }
        super.onSaveInstanceState(state)
    }

    override fun onDestroy() {
        try {
            // shutdownNow stops pending name queries. Any that already posted back check
            // isDestroyed.
            metadata.shutdownNow()
            // An unset actions field means onCreate stopped at a maintenance return, so there is
            // nothing else to release.
            if (!::actions.isInitialized) return
            actions.end()
            mediaPanels = null
            searchPanels = null
            removeBackHandler?.invoke()
            removeBackHandler = null
            playback.destroy()
            val browserResult = cloud.destroy()
            val localReleased = releaseLocal()
            // If either the cloud browser or the local player fails to release, the playback
            // surface is marked failed.
            if (browserResult == CloseResult.Failed || !localReleased) playback.surfaceFailed()
        } finally {
            super.onDestroy()
        }
    }

    /**
     * Request codes match each picker result to its launch. The two flags are process-wide, so
     * they survive recreation of the activity.
     */
    companion object {
        private const val PICK_FILE = 100
        private const val PICK_TREE = 101
        private var usedInProcess = false
        private var coldStartSeen = false
    }
}
