/*
 * Plays generated wav files from a temp folder registered with the FolderDocuments stub, answering
 * the app's file and folder picker requests by hand. It covers the home screen and start overlay,
 * saved positions, history, favourites, local media and search, folder browsing, the stop timer
 * and tab paging. Each test's folder holds a.wav and sub/b.wav, a text file, and a bad.wav
 * containing plain text, which the folder test expects to fail playback.
 */
package club.lorsatra.player.probe

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FolderDocuments
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocalPlaybackTest {
    /**
     * Initialized per test-class instance, and JUnit builds a new instance for each test, so every
     * test gets its own folder.
     */
    private val dir = Files.createTempDirectory("media").toFile()
    private lateinit var docs: FolderDocuments
    private lateinit var ui: MainActivity

    @Before
    fun start() {
        File(dir, "sub").mkdir()
        listOf("a.wav", "sub/b.wav").forEach { wav(File(dir, it), 5) }
        File(dir, "notes.txt").writeText("x")
        File(dir, "bad.wav").writeText("not a wave")
        docs = FolderDocuments.register(dir)
        ui = launch().get()
    }

    /**
     * Asserts the pending request's action before answering it with the Uri and read plus
     * persistable grants.
     */
    private fun answer(uri: Uri, action: String = Intent.ACTION_OPEN_DOCUMENT) {
        val a = shadowOf(ui)
        val intent = a.nextStartedActivityForResult.intent
        assertEquals(action, intent.action)
        a.receiveResult(intent, Activity.RESULT_OK, Intent().setData(uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
        idle()
    }

    private fun player() = ui.views().filterIsInstance<PlayerView>().singleOrNull()?.player

    /**
     * 3 is Player.STATE_READY; the file's shown name must also be on screen.
     */
    private fun ready(name: String) = waitFor { player()?.playbackState == 3 && ui.shows(name) }

    /**
     * The name shown is the part after '/', so "sub/b.wav" waits for "b.wav".
     */
    private fun pick(name: String, button: String = "本地播放") {
        ui.click(button)
        answer(docs.document(File(dir, name)))
        ready(name.substringAfter('/'))
    }

    /**
     * The text of the second child of the view described by title, such as "0 项" on a tile.
     */
    private fun tile(title: String) = ui.views().first { it.contentDescription == title }.let { (it as ViewGroup).getChildAt(1) as TextView }.text

    @Test
    fun homeAndStartOverlay() {
        newProcess()
        ui = launch().get()
        listOf("攀登者播放器", "简约而不简单、万能而不复杂！", "本地播放", "目录", "同目录", "定时", "本地媒体", "播放记录", "收藏",
            "继续播放", "还没有播放记录，选择本地文件开始播放。", "本地", "云播", "账号", "本地与云上媒体，一处播放").forEach { assertTrue(it, ui.shows(it)) }
        assertEquals("0 项", tile("收藏"))
        idle(1000)
        assertFalse(ui.shows("本地与云上媒体，一处播放"))
        ui = launch().get()
        assertFalse(ui.shows("本地与云上媒体，一处播放"))
    }

    @Test
    fun pickedFilePlaysPausedAtSavedPosition() {
        pick("a.wav")
        // A picked file opens paused.
        assertFalse(player()!!.playWhenReady)
        player()!!.seekTo(1000)
        // Switching away and back restores the 1000 ms position.
        pick("sub/b.wav", "切换文件")
        pick("a.wav", "切换文件")
        assertEquals(1000, player()!!.currentPosition)
        ui.back()
        assertEquals("2 项", tile("播放记录"))
        // The continue card shows the saved 1000 ms as 0:01.
        assertTrue(ui.shows("a.wav  ·  0:01"))
        ui.click("播放记录")
        assertEquals(listOf("a.wav", "b.wav"), ui.texts().filter { it.endsWith(".wav") }.takeLast(2))
        ui.back()
        ui.click("本地播放")
        answer(Uri.parse("file:///sdcard/a.wav"))
        assertTrue(ui.shows("只接受系统选择器授权的本地文件。"))
    }

    @Test
    fun favourites() {
        pick("a.wav")
        ui.click("收藏当前文件")
        assertTrue(ui.views().any { it.contentDescription == "取消收藏" })
        ui.back()
        assertEquals("1 项", tile("收藏"))
        ui.click("收藏")
        ui.click("a.wav")
        ready("a.wav")
        ui.click("取消收藏")
        ui.back()
        ui.back()
        assertEquals("0 项", tile("收藏"))
        ui.click("账号")
        idle(500)
        ui.click("我的收藏")
        assertTrue(ui.shows("播放本地文件时，点心形按钮即可收藏。"))
    }

    @Test
    fun positionsAndHistory() {
        pick("a.wav")
        ui.click("收藏当前文件")
        player()!!.seekTo(2000)
        ui.back()
        ui.click("a.wav  ·  0:02")
        ready("a.wav")
        assertEquals(2000, player()!!.currentPosition)
        ui.back()
        ui.click("账号")
        idle(500)
        ui.click("播放与隐私")
        ui.click("记住本地播放位置")
        ui.click("清除播放记录")
        ui.click("清除")
        ui.back()
        ui.click("本地")
        idle(500)
        assertEquals("0 项", tile("播放记录"))
        assertEquals("1 项", tile("收藏"))
        pick("a.wav")
        player()!!.seekTo(2000)
        ui.back()
        assertTrue(ui.shows("a.wav") && !ui.shows("0:02"))
    }

    @Test
    fun localMediaAndSearch() {
        ui.click("本地媒体")
        assertTrue(ui.shows("尚未选择本地媒体"))
        ui.click("打开文件")
        answer(docs.document(File(dir, "sub/b.wav")))
        ready("b.wav")
        repeat(2) { ui.back() }
        pick("a.wav")
        ui.back()
        ui.click("目录")
        ui.click("选择目录")
        answer(docs.tree(), Intent.ACTION_OPEN_DOCUMENT_TREE)
        waitFor { ui.shows("文件夹　sub") }
        ui.back()
        // The folder's a.wav and bad.wav, a.wav shown once though it was picked too, and the picked b.wav.
        assertEquals("3 项", tile("本地媒体"))
        // The tile, not the recent cards' "本地媒体" subtitle.
        ui.views().first { it.contentDescription == "本地媒体" }.performClick()
        assertEquals(listOf("a.wav", "bad.wav", "b.wav"), ui.texts().filter { it.endsWith(".wav") }.takeLast(3))
        ui.click("a.wav")
        ready("a.wav")
        ui.back()
        ui.back()
        ui.click("搜索")
        ui.views().filterIsInstance<EditText>().last().setText("B.W")
        ui.click("搜索")
        ui.click("本地 · b.wav")
        ready("b.wav")
        ui.back()
        ui.back()
        ui.views().filterIsInstance<EditText>().last().setText("BAD")
        ui.click("搜索")
        assertTrue(ui.shows("本地 · bad.wav"))
        ui.back()
        ui.views().filterIsInstance<EditText>().last().setText("zzz")
        ui.click("搜索")
        assertTrue(ui.shows("当前本机索引、本次云播和已加载的授权目录没有匹配项。"))
    }

    @Test
    fun folders() {
        ui.click("目录")
        ui.click("选择目录")
        answer(docs.tree(), Intent.ACTION_OPEN_DOCUMENT_TREE)
        waitFor { ui.shows("文件夹　sub") }
        assertTrue(ui.shows("a.wav") && ui.shows("bad.wav") && !ui.shows("notes.txt"))
        ui.click("bad.wav")
        waitFor { ui.shows("无法播放此文件") }
        ui.click("知道了")
        ui.click("文件夹　sub")
        waitFor { ui.shows("b.wav") }
        ui.click("b.wav")
        ready("b.wav")
        repeat(3) { ui.back() }
        ui.click("同目录")
        waitFor { ui.shows("当前目录不含上次播放的文件。") }
        ui.back()
        pick("a.wav")
        ui.back()
        ui.click("同目录")
        waitFor { ui.shows("选择目录") }
        assertFalse(ui.shows("当前目录不含上次播放的文件。") || ui.shows("文件夹　sub"))
        assertEquals(listOf("a.wav", "bad.wav"), ui.texts().filter { it.endsWith(".wav") }.takeLast(2))
    }

    @Test
    fun stopTimer() {
        ui.click("定时")
        ui.click("30 分钟")
        assertTrue(ui.shows("已设置定时停止"))
        ui.click("定时")
        assertTrue(ui.shows("定时 · 剩余 30 分钟"))
        ui.click("关闭定时")
        assertTrue(ui.shows("定时已关闭"))
        ui.click("定时")
        ui.click("15 分钟")
        pick("a.wav")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        assertTrue(ui.shows("已按定时设置停止播放"))
        assertTrue(player() == null && ui.shows("继续播放"))
    }

    @Test
    fun paging() {
        val root = ui.window.decorView
        fun drag() {
            val (x, y) = root.width * 0.7f to root.height * 0.5f
            listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to -40f, MotionEvent.ACTION_MOVE to -150f, MotionEvent.ACTION_UP to -150f).forEach { (action, dx) ->
                val event = MotionEvent.obtain(0, 0, action, x + dx, y, 0)
                event.source = InputDevice.SOURCE_TOUCHSCREEN
                ui.dispatchTouchEvent(event)
            }
            idle(500)
        }
        fun selected() = ui.views().filterIsInstance<TextView>().filter { it.isSelected }.map { it.text.toString() }
        // The same 1000 ms after which homeAndStartOverlay finds the start overlay gone.
        idle(1000)
        drag()
        assertEquals(listOf("云播"), selected())
        drag()
        assertEquals(listOf("账号"), selected())
        ui.click("本地")
        idle(500)
        assertEquals(listOf("本地"), selected())
        assertTrue(ui.shows("继续播放"))
        ui.click("云播")
        idle(500)
        assertEquals(listOf("云播"), selected())
    }
}
