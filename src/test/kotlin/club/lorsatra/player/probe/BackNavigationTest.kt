/*
 * Checks that the launched activity treats many inputs as back: the Escape and Alt+Left keys, a
 * mouse back button, a right-edge swipe, an accessibility dismiss and the predictive back
 * callback. Each must close the top panel, while back at the root is left unconsumed. The file
 * also tests player settings, what survives activity recreation and a lost web renderer. SwipeBack
 * and RootPager are tested on their own with hand-built MotionEvents. Private helpers synthesize
 * key pairs, mouse and touch events, and search the view tree, so a panel counts as open while any
 * view is described as "关闭".
 */
package club.lorsatra.player.probe

import android.app.Activity
import android.content.Intent
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.SeekBar
import android.window.BackEvent
import android.window.OnBackAnimationCallback
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FolderDocuments
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackNavigationTest {
    /**
     * A getter, so the application is looked up on each use rather than captured when the test
     * object is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    // The manifest's enableOnBackInvokedCallback, which Robolectric's manifest reading leaves out.
    @Before
    fun backCallbacks() = app.applicationInfo.setEnableOnBackInvokedCallback(true)

    /**
     * The first input runs on the panel opened at the start; every later one reopens it first,
     * because the previous input is expected to have closed it.
     */
    @Test
    fun everyBackInputClosesTheTopPanel() {
        val a = launch().get()
        // The content root's first child; its width places the swipe's start one pixel inside the
        // right edge.
        val root = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val w = root.width.toFloat()
        a.click("定时")
        // Not on the press, nor on a cancelled release, nor on the mouse button's press.
        a.dispatchKeyEvent(KeyEvent(0, KeyEvent.KEYCODE_ESCAPE))
        a.dispatchKeyEvent(KeyEvent.changeFlags(KeyEvent(1, KeyEvent.KEYCODE_ESCAPE), KeyEvent.FLAG_CANCELED))
        mouse(a, MotionEvent.ACTION_BUTTON_PRESS)
        // None of the three partial inputs above may count as back, so the panel must still be
        // open here.
        assertTrue(panel(a))
        // Six back inputs: a full Escape press, Alt plus DPAD_LEFT, a release of the mouse back
        // button, a leftward drag of 59 px from the right edge, an accessibility dismiss on the
        // root's first child, and the predictive back callback.
        listOf(
            { key(a, KeyEvent.KEYCODE_ESCAPE) },
            { key(a, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_ALT_ON) },
            { mouse(a, MotionEvent.ACTION_BUTTON_RELEASE) },
            { drag(a::dispatchTouchEvent, w - 1, 200f, w - 30, 200f, w - 60, 200f) },
            { root.getChildAt(0).performAccessibilityAction(ACTION_DISMISS.id, null) },
            { predictiveBack(a) },
        ).forEach { back ->
            if (!panel(a)) a.click("定时")
            back()
            // Lets posted work finish before panel state is read, since a close may run after the
            // input returns.
            idle()
            assertFalse(panel(a))
        }
    }

    /**
     * Back steps out one level at a time: the player first, then the local media panel, and at the
     * root it is not consumed.
     */
    @Test
    fun backLeavesMediaToItsPanelsThenTakesNothingAtTheRoot() {
        val a = launch().get()
        a.click("本地媒体")
        a.click("打开文件")
        pick(a)
        waitFor { player(a) != null }
        assertFalse(panel(a))
        // With the player open and no panel above it, one Escape removes the player and returns to
        // the empty local-media view.
        key(a, KeyEvent.KEYCODE_ESCAPE)
        assertNull(player(a))
        assertTrue(a.shows("尚未选择本地媒体"))
        key(a, KeyEvent.KEYCODE_ESCAPE)
        assertFalse(panel(a))
        // A false return means no handler consumed the press at the root, so the press can pass on
        // to the system.
        assertFalse(a.dispatchKeyEvent(KeyEvent(0, KeyEvent.KEYCODE_ESCAPE)))
        // The predictive callback at the root must not finish the activity.
        predictiveBack(a)
        assertFalse(a.isFinishing)
    }

    @Test
    fun settingsSetTheSpeedAndListTracks() {
        val a = launch().get()
        a.click("本地播放")
        pick(a)
        // Waits for STATE_READY before the controls are touched.
        waitFor { player(a)?.player?.playbackState == Player.STATE_READY }
        val view = player(a)!!
        view.findViewById<View>(androidx.media3.ui.R.id.exo_settings)!!.performClick()
        a.click("播放速度")
        a.click("1.5×")
        assertEquals(1.5f, view.player!!.playbackParameters.speed)
        a.click("播放速度")
        assertTrue(a.shows("1.5× ✓"))
        a.click("关闭")
        a.click("音轨")
        assertTrue(a.shows("自动选择") && a.shows("音轨 1 ✓"))
        view.findViewById<View>(androidx.media3.ui.R.id.exo_subtitle)!!.performClick()
        idle()
        assertTrue(a.shows("关闭字幕") && !a.shows("自动选择") && !a.shows("字幕 1"))
    }

    /**
     * Sets a 15-minute timer, signs in and opens a nested private folder, then recreates the
     * activity. The folder, its two parent levels, the selected tab and the remaining time must
     * all come back. A second recreation must keep a 300 ms playback position.
     */
    @Test
    fun recreateKeepsTimerPickerTrailParentTabAndPosition() {
        val c = launch()
        var a = c.get()
        a.click("定时")
        a.click("15 分钟")
        a.click("本地播放")
        a.signIn()
        a.click("私有媒体")
        waitFor { a.shows("阿尔卑斯攀登社") }
        a.click("阿尔卑斯攀登社")
        waitFor { a.shows("绳索入门") }
        a = c.recreate().get()
        waitFor { a.shows("绳索入门") }
        key(a, KeyEvent.KEYCODE_ESCAPE)
        waitFor { a.shows("抱石俱乐部") }
        key(a, KeyEvent.KEYCODE_ESCAPE)
        waitFor { a.shows("山野行者") }
        a.click("本地")
        waitFor { a.shows("本地播放") }
        a.click("定时")
        assertTrue(a.shows("定时 · 剩余 15 分钟"))
        // Delivers the picked document to onActivityResult directly with request code 100, without
        // any started request, so the recreated activity must still handle that code.
        shadowOf(a).callOnActivityResult(100, Activity.RESULT_OK, Intent().setData(document()))
        waitFor { player(a) != null }
        player(a)!!.player!!.seekTo(300)
        a = c.recreate().get()
        waitFor { player(a) != null }
        assertEquals(300L, player(a)!!.player!!.currentPosition)
    }

    @Test
    fun aLostRendererStopsPlaybackAndRefusesFileChoice() {
        val a = launch().get()
        a.click("云播")
        waitFor { a.shows("登录后可查看") }
        val web = find(a.window.decorView, WebView::class.java)!!
        web.webViewClient.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        idle()
        assertTrue(a.shows("播放界面出现故障，请重新打开应用。"))
        a.click("本地播放")
        // A null next-started activity means the click launched no document request.
        assertNull(shadowOf(a).nextStartedActivityForResult)
    }

    @Test
    fun swipeBackNeedsItsTravelAStraightSingleFingerAndAFreeStart() {
        // A 100 px tall SeekBar sits at the top of the root, so a start at y = 50 lands on it
        // while y = 300 is on free space.
        val root = FrameLayout(app).apply { addView(SeekBar(app), FrameLayout.LayoutParams(MATCH_PARENT, 100)) }
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(root)
        idle()
        var backs = 0
        // Every back SwipeBack triggers increments backs; dispatch's second argument is the
        // downstream handler, here always consuming.
        val swipes = SwipeBack(root, { "page" }, { backs++ })
        val send = { e: MotionEvent -> swipes.dispatch(e) { true } }
        // Thresholds are expressed in dp, so each travel is multiplied by the display density.
        val d = app.resources.displayMetrics.density
        val edge = root.width - 1f
        val inner = root.width - 100 * d
        // Returns how many backs this one drag added: backs is read before the drag and subtracted
        // after it.
        fun swipe(vararg p: Float) = backs.also { drag(send, *p) }.let { backs - it }
        // From the edge, 40 dp of travel is too short and 50 dp is enough; from 100 dp inside, 60
        // dp is too short and 90 dp is enough.
        assertEquals(0, swipe(edge, 300f, edge - 40 * d, 300f))
        assertEquals(1, swipe(edge, 300f, edge - 50 * d, 300f))
        assertEquals(0, swipe(inner, 300f, inner - 60 * d, 300f))
        assertEquals(1, swipe(inner, 300f, inner - 90 * d, 300f))
        // Moving 20 dp right before going left is not straight, so no back.
        assertEquals(0, swipe(inner, 300f, inner + 20 * d, 300f, inner - 100 * d, 300f))
        // A 30 dp vertical detour mid-swipe is not straight, so no back.
        assertEquals(0, swipe(inner, 300f, inner - 40 * d, 300 + 30 * d, inner - 100 * d, 300f))
        // Starting on the SeekBar at y = 50 is not a free start, so no back.
        assertEquals(0, swipe(inner, 50f, inner - 100 * d, 50f))
        // A second finger cancels the swipe, so the count stays at the two backs from 227 and 229.
        touch(send, MotionEvent.ACTION_DOWN, inner, 300f)
        touch(send, MotionEvent.ACTION_POINTER_DOWN, inner, 300f)
        touch(send, MotionEvent.ACTION_UP, inner - 100 * d, 300f)
        assertEquals(2, backs)
    }

    @Test
    fun pagerMovesPastThresholdClampsAtTheEndAndSnapsBackOnASecondFinger() {
        // RootPager with three 1000 × 500 pages; picked records each page index it reports.
        val picked = ArrayList<Int>()
        val pager = RootPager(app) { picked += it }
        repeat(3) { pager.addView(View(app)) }
        pager.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
        pager.layout(0, 0, 1000, 500)
        val send = pager::dispatchTouchEvent
        val first = pager.getChildAt(0)
        // Dragging right on the first page is clamped, so the first page stays at translationX 0.
        touch(send, MotionEvent.ACTION_DOWN, 500f, 9f)
        touch(send, MotionEvent.ACTION_MOVE, 800f, 9f)
        assertEquals(0f, first.translationX)
        touch(send, MotionEvent.ACTION_UP, 800f, 9f)
        // A leftward drag moves the page with the finger: 500 to 300 gives -200.
        touch(send, MotionEvent.ACTION_DOWN, 500f, 9f)
        touch(send, MotionEvent.ACTION_MOVE, 300f, 9f)
        assertEquals(-200f, first.translationX)
        // A second finger aborts the drag; after the 500 ms settle the page is back at 0 and
        // nothing was picked.
        touch(send, MotionEvent.ACTION_POINTER_DOWN, 300f, 9f)
        touch(send, MotionEvent.ACTION_UP, 100f, 9f)
        idle(500)
        assertEquals(0f, first.translationX)
        // The repeated point makes the MOVE and UP fall at the same spot; 50 px of 1000 stays
        // under the threshold.
        drag(send, 500f, 9f, 450f, 9f, 450f, 9f)
        idle(500)
        assertEquals(emptyList<Int>(), picked)
        // 200 px passes the threshold and picks page 1.
        drag(send, 500f, 9f, 300f, 9f, 300f, 9f)
        idle(500)
        assertEquals(listOf(1), picked)
    }

    /**
     * Writes a.wav into the cache directory and returns its document Uri from the FolderDocuments
     * stub registered on that directory.
     */
    private fun document() = File(app.cacheDir, "a.wav").let { f ->
        wav(f)
        FolderDocuments.register(app.cacheDir).document(f)
    }

    /**
     * Answers the activity's pending for-result request with the document and read plus
     * persistable grants. It throws if the app started no such request.
     */
    private fun pick(a: Activity) = shadowOf(a).run {
        receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(document())
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
        idle()
    }

    private fun player(a: Activity) = a.views().filterIsInstance<PlayerView>().firstOrNull()

    /**
     * A panel counts as open while any view is described as "关闭", the label of its close control.
     */
    private fun panel(a: Activity) = a.views().any { it.contentDescription == "关闭" }

    /**
     * Sends action 0 then 1, DOWN and UP, so the key counts as a full press, which the first test
     * shows is needed.
     */
    private fun key(a: Activity, code: Int, meta: Int = 0) {
        for (action in 0..1) a.dispatchKeyEvent(KeyEvent(0, 0, action, code, 0, meta))
        idle()
    }

    /**
     * A mouse-sourced event at (9, 9) whose actionButton is the back button; the action picks
     * press or release.
     */
    private fun mouse(a: Activity, action: Int) = MotionEvent.obtain(0, 0, action, 9f, 9f, 0).also {
        it.source = InputDevice.SOURCE_MOUSE
        it.actionButton = MotionEvent.BUTTON_BACK
        a.dispatchGenericMotionEvent(it)
    }

    // Instead of the system: the callback the window would run for a back gesture or key.
    private fun predictiveBack(a: Activity) {
        // Takes the top callback registered with the window's dispatcher, which requires the
        // enableOnBackInvokedCallback flag set in backCallbacks.
        val callback = a.window.decorView.viewRootImpl.onBackInvokedDispatcher.topCallback as OnBackAnimationCallback
        callback.onBackStarted(BackEvent(0f, 0f, 0f, BackEvent.EDGE_RIGHT))
        callback.onBackInvoked()
        idle()
    }

    /**
     * Marks the event as touchscreen input and returns whether send consumed it.
     */
    private fun touch(send: (MotionEvent) -> Boolean, action: Int, x: Float, y: Float) =
        MotionEvent.obtain(0, 0, action, x, y, 0).let { it.source = InputDevice.SOURCE_TOUCHSCREEN; send(it) }

    /** DOWN at the first point, MOVE through the middle ones, UP at the last. */
    private fun drag(send: (MotionEvent) -> Boolean, vararg p: Float) {
        // Action codes 0, 1 and 2 are DOWN, UP and MOVE, and p holds x, y pairs. With a single
        // pair only DOWN is sent, because the first-index check wins.
        for (i in p.indices step 2) touch(send, if (i == 0) 0 else if (i == p.size - 2) 1 else 2, p[i], p[i + 1])
        idle()
    }

    /**
     * Depth-first and in child order, checking the view itself before its children; returns the
     * first match or null.
     */
    private fun <T> find(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }
}
