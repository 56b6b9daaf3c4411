/*
 * Tests cloud casting of pasted addresses against two MockWebServers: one HTTPS, one plain HTTP.
 * For the HTTPS one, the default SSL socket factory is swapped for one that trusts its generated
 * localhost certificate. The shared dispatcher records every requested path and answers by suffix:
 * a redirect, a one-segment HLS playlist, a segment whose headers are held back, an mp4 path with
 * a bogus body, or an HTML page. The tests cover checking and probing addresses, paused playback
 * and search entries, a failing stream, MediaAddress.accepts, and StreamSource refusing refused
 * addresses, even ones reached by redirect.
 */
package club.lorsatra.player.probe

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.widget.EditText
import androidx.media3.datasource.DataSpec
import androidx.media3.ui.PlayerView
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudCastTest {
    private val server = MockWebServer()
    private val plain = MockWebServer()
    /**
     * The factory in place before the test, restored in stop so the swapped trust does not leak
     * into other tests.
     */
    private val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()
    /**
     * Written from the server's dispatch thread while the test reads it, hence a concurrent list.
     */
    private val paths = CopyOnWriteArrayList<String>()

    @Before
    fun serve() {
        // The device trusts the server's localhost certificate as it trusts its CAs.
        val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory())
        // Replaces the process-wide default with a factory built from the held certificate, so
        // HTTPS connections accept the test server.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(held.certificate).build().sslSocketFactory()
        )
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.url.encodedPath.also { paths += it }
                val reply = MockResponse.Builder()
                return when {
                    // /go answers 302 to its "to" query parameter, which lets a test send
                    // StreamSource through a redirect.
                    path == "/go" -> reply.code(302).addHeader("Location", request.url.queryParameter("to")!!)
                    // A minimal playlist: one 2-second segment named seg.ts and an end marker.
                    path.endsWith(".m3u8") -> reply.body("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg.ts\n#EXT-X-ENDLIST\n")
                    // The path is recorded as soon as the request arrives, but its headers are
                    // held back for 2 seconds.
                    path.endsWith(".ts") -> reply.headersDelay(2, TimeUnit.SECONDS)
                    // The body "not a movie" is 11 bytes, the length StreamSource.open is expected
                    // to return at 480.
                    path.endsWith(".mp4") -> reply.addHeader("Content-Type", "video/mp4").body("not a movie")
                    else -> reply.addHeader("Content-Type", "text/html").body("<html></html>")
                }.build()
            }
        }
        // The plain server answers the same paths over HTTP, so only the scheme differs between
        // the two.
        plain.dispatcher = server.dispatcher
        server.start()
        plain.start()
    }

    @After
    fun stop() {
        server.close()
        plain.close()
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted)
    }

    private fun url(path: String) = server.url(path).toString()

    /**
     * Launches the activity, opens the cloud tab and starts the one-click cast panel.
     */
    private fun cast() = launch().get().apply { click("云播"); click("一键云播") }

    /**
     * Puts the address on the clipboard, then pastes it and starts the check.
     */
    private fun MainActivity.check(address: String) {
        getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", address))
        click("粘贴")
        click("检测")
    }

    /**
     * Waits for the host-and-kind label before pressing play.
     */
    private fun MainActivity.play(address: String, kind: String) {
        check(address)
        waitFor { shows("localhost\n$kind") }
        click("播放")
    }

    /**
     * The first click opens search, and the second runs it with the text put into the last
     * EditText.
     */
    private fun MainActivity.search(query: String) {
        click("搜索")
        views().filterIsInstance<EditText>().last().setText(query)
        click("搜索")
    }

    @Test
    fun addressIsPastedCheckedAndProbed() {
        val a = cast()
        // A 5000-character http address is cut to 4096 characters in the field. It is still
        // refused with the HTTPS-without-credentials prompt, and no check dialog opens.
        a.check("http://localhost/" + "a".repeat(5000))
        assertEquals(4096, a.views().filterIsInstance<EditText>().last().length())
        assertTrue(a.shows("请输入不含凭据的 HTTPS 地址"))
        assertFalse(a.shows("地址检测"))
        a.check(url("/live.m3u8"))
        waitFor { a.shows("localhost\nHLS 播放列表") }
        a.click("关闭")
        a.check(url("/a.mp4"))
        waitFor { a.shows("localhost\n音视频直连") }
        a.click("关闭")
        // An HTML page is not media, so the check ends in the unreadable-media message.
        a.check(url("/page"))
        waitFor { a.shows("无法读取有效的音视频，请核对地址与访问权限。") }
        a.click("重新输入")
        assertTrue(a.shows("检测 HTTPS 播放地址"))
    }

    @Test
    fun streamPlaysPausedReturnsAndJoinsSearch() {
        val a = cast()
        a.play(url("/live.m3u8"), "HLS 播放列表")
        // Playback reaches the segment request while playWhenReady stays false, so the stream is
        // loaded but paused.
        waitFor { "/seg.ts" in paths }
        assertTrue(a.shows("live.m3u8"))
        assertFalse(a.views().filterIsInstance<PlayerView>().single().player!!.playWhenReady)
        a.back()
        assertTrue(a.shows("localhost\nHLS 播放列表"))
        a.search("live")
        assertTrue(a.shows("云播 · localhost live.m3u8"))
        repeat(3) { a.click("关闭") }
        // After 21 casts in all, search is expected to list exactly the 20 direct ones and no
        // longer the first live.m3u8 entry.
        for (index in 1..20) {
            a.play(url("/s$index.mp4"), "音视频直连")
            a.back()
            a.click("关闭")
        }
        a.search("云播")
        assertEquals(20, a.texts().count { it.startsWith("云播 · localhost s") })
        assertFalse(a.shows("云播 · localhost live.m3u8"))
    }

    @Test
    fun failingStreamLeavesPlayer() {
        val a = cast()
        a.play(url("/a.mp4"), "音视频直连")
        // The mp4 body is not decodable, so playback fails and the player view is removed.
        waitFor { a.shows("无法播放") }
        assertTrue(a.shows("请检查格式、网络及访问权限。"))
        assertTrue(a.views().none { it is PlayerView })
    }

    @Test
    fun mediaAddressAcceptsOnlyPlainHttps() {
        val base = "https://media.example/v/a.m3u8"
        // Accepted: the smallest host, an upper-case scheme, port 65535, query names that only
        // contain secret-like words, and exactly 4096 characters.
        for (good in listOf("https://h", "HTTPS://media.example:65535/a?monkey=1&sig2=1&keyframe=1&q=token", base.padEnd(4096, 'a')))
            assertTrue(good, MediaAddress.accepts(good))
        // Refused: schemes other than https, a missing host, user info, a fragment, ports 0 and
        // 65536, whitespace or control characters, a backslash, and 4097 characters. The second
        // list adds secret-looking query names, including percent-encoded and ';'-separated ones,
        // a bare name and a broken escape.
        val bad = listOf(
            "http://media.example/a", "ftp://media.example/a", "media.example/a.m3u8", "https:///a.m3u8", "https://",
            "https://u:p@media.example/a", "https://u@media.example/a", "$base#t=1",
            "https://media.example:0/a", "https://media.example:65536/a", " $base", "$base b", "$base\t", "$base\u0001",
            "$base\u007f", "https://media.example\\a", base.padEnd(4097, 'a'),
        ) + listOf(
            "token=1", "a=1&access_token=1", "credential=1", "client_secret=1", "X-Amz-Signature=1", "password=1",
            "passwd=1", "Authorization=1", "cookie=1", "api_key=1", "apiKey=1", "sessionid=1", "AccessKey=1",
            "a=1;sig=1", "key", "%74oken=1", "api%5Fkey=1", "%zz=1",
        ).map { "$base?$it" }
        for (address in bad) assertFalse(address, MediaAddress.accepts(address))
    }

    @Test
    fun streamSourceRefusesWhatMediaAddressRefuses() {
        val good = url("/a.mp4")
        val http = plain.url("/a.mp4").toString()
        for (uri in listOf(http, "$good?token=1"))
            // Both addresses must fail in open itself; the request count at 478 shows neither
            // reached the server.
            assertThrows(IOException::class.java) { StreamSource().open(DataSpec(Uri.parse(uri))) }
        assertEquals(0, server.requestCount)
        fun go(to: String) = server.url("/go").newBuilder().addQueryParameter("to", to).build().toString()
        // Through the redirect the direct address opens and reports the 11-byte body length; the
        // source is closed afterwards.
        StreamSource().apply { assertEquals(11L, open(DataSpec(Uri.parse(go(good))))) }.close()
        // A redirect to plain HTTP or to a token-bearing address must also throw, and the plain
        // server must see no request.
        for (uri in listOf(go(http), go("$good?token=1")))
            assertThrows(IOException::class.java) { StreamSource().open(DataSpec(Uri.parse(uri))) }
        assertEquals(0, plain.requestCount)
    }
}

