package club.lorsatra.player.probe

import android.app.Activity
import club.lorsatra.player.probe.PlaybackSelection.Local
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    private val a = Local("content://docs/a")
    private val b = Local("content://docs/b")

    private class Surface : PlaybackSurface {
        val log = ArrayList<String>()
        val pending = ArrayList<(CloseResult) -> Unit>()
        var async = false
        var result = CloseResult.Released
        var failClose = false
        var position: () -> Long? = { null }
        override fun open(selection: PlaybackSelection) { log += "open $selection" }
        override fun close(completed: (CloseResult) -> Unit) {
            log += "close"
            check(!failClose)
            if (async) pending += completed else completed(result)
        }
        override fun localPositionMs() = position()
    }

    private val surface = Surface()
    private var failures = 0
    private val life = PlaybackLifecycle(surface) { failures++ }

    @Test
    fun closesBeforeOpeningTheLatestSelection() {
        surface.async = true
        life.select(a)
        life.resume()
        assertTrue(life.select(b))
        assertEquals(listOf("close"), surface.log)
        surface.pending[0](CloseResult.Released)
        surface.pending[0](CloseResult.Released)
        assertEquals(listOf("close", "open $b"), surface.log)
    }

    @Test
    fun lateCloseAfterFailureIsIgnored() {
        surface.async = true
        life.select(a)
        life.resume()
        life.surfaceFailed()
        life.surfaceFailed()
        surface.pending[0](CloseResult.Released)
        assertEquals(listOf("close", "close"), surface.log)
        assertEquals(1, failures)
        assertFalse(life.select(b))
    }

    @Test
    fun failedOrThrowingCloseFailsOnce() {
        surface.result = CloseResult.Failed
        life.resume()
        assertEquals(1, failures)
        val other = Surface().apply { failClose = true }
        var count = 0
        PlaybackLifecycle(other) { count++ }.apply { resume(); destroy() }
        assertEquals(1, count)
        assertEquals(PlaybackSelection.Empty, life.selection)
        assertFalse(life.select(a))
    }

    @Test
    fun invalidSelectionsRefused() {
        listOf(
            Local("file:///sdcard/a.wav"), Local("content://docs/a#x"), Local("content:///a"), Local("content://docs/a", -1),
            PlaybackSelection.Remote("http://host/a.mp4", false), PlaybackSelection.Cloud("settings"),
        ).forEach { assertFalse("$it", life.select(it)) }
        assertEquals(PlaybackSelection.Empty, life.selection)
        assertTrue(life.select(PlaybackSelection.Remote("https://host/a.m3u8", true)))
        assertTrue(life.select(PlaybackSelection.Cloud("cast")))
    }

    @Test
    fun positionKeptOnlyForTheOpenItem() {
        life.select(a)
        life.resume()
        surface.position = { -5 }
        assertEquals(a, life.snapshot())
        surface.position = { 4000 }
        surface.async = true
        life.select(b)
        assertEquals(b, life.snapshot())
        surface.pending[0](CloseResult.Released)
        assertEquals(Local(b.uri, 4000), life.snapshot())
        surface.position = { throw JSONException("bad") }
        life.pause()
        assertEquals(1, failures)
    }

    @Test
    fun retainedResource() {
        val slot = RetainedResource<String>()
        assertTrue(slot.release { error("empty") })
        slot.attach("player")
        assertTrue(runCatching { slot.attach("other") }.isFailure)
        assertFalse(slot.release { error("busy") })
        assertEquals("player", slot.value)
        assertTrue(slot.release {})
        slot.attach("other")
    }

    @Test
    fun deviceLibraryPersists() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        DeviceLibrary(activity).apply {
            tree = "content://docs/tree/root"
            name(a.uri, "a.wav")
            opened(a.uri)
            opened(b.uri)
            opened(a.uri)
            toggle(b.uri)
            checkpoint(a.uri, 3000)
        }
        DeviceLibrary(activity).apply {
            assertEquals("content://docs/tree/root", tree)
            assertEquals(listOf(DeviceLibrary.Entry(a.uri, "a.wav"), DeviceLibrary.Entry(b.uri, "本地文件")), history())
            assertEquals(3000, position(a.uri))
            assertTrue(favorite(b.uri))
            remember = false
            clearHistory()
        }
        DeviceLibrary(activity).apply {
            assertFalse(remember)
            checkpoint(a.uri, 3000)
            assertEquals(0, position(a.uri))
            assertEquals(emptyList<Any>(), history())
            assertEquals(listOf(b.uri), favorites().map { it.uri })
        }
    }
}
