/*
 * Runs the cloud tab, sign-in, the private-media folder walk, legal texts, error retry and state
 * restore through the activity. The stub's silent and failNext flags set up the failure cases. The
 * last test drives CloudSurface on its own and counts its events, replies and breakages.
 */
package club.lorsatra.player.probe

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.FrameLayout
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.CloudWebView

// The embedded cloud page through MainActivity, with stubs.CloudWebView as page and service.
@RunWith(RobolectricTestRunner::class)
class CloudPageTest {
    /**
     * Signed out, the tab offers the private-media entry; signed in, it lists communities but
     * leaves out 岩场日记, which the folder walk below still reaches.
     */
    @Test fun cloudTabShowsAtMostFourCommunities() {
        val a = launch().get()
        a.click("云播")
        waitFor { a.shows("登录后可查看账户授权的云上媒体。") }
        assertTrue(a.texts().contains("私有媒体"))
        a.signIn()
        a.click("云播")
        waitFor { a.shows("高山向导营") }
        assertTrue(a.shows("阿尔卑斯攀登社") && !a.shows("岩场日记"))
    }

    /**
     * The sign-out label is clicked twice; only then must the signed-out text appear.
     */
    @Test fun accountSignsInAndOut() {
        val a = launch().get()
        a.signIn()
        assertTrue(a.shows("山野行者") && "私有媒体" in a.texts() && "通行证登录" !in a.texts())
        a.click("退出登录")
        a.click("退出登录")
        waitFor { a.shows("未登录攀登者通行证") }
    }

    @Test fun privateMediaSignsInWalksPlaysAndLeaves() {
        val a = launch().get()
        a.click("云播")
        waitFor { a.shows("登录后可查看") }
        a.click("私有媒体")
        waitFor { "登录" in a.texts() }
        a.click("登录")
        // The community list has two pages; next and previous move between them.
        waitFor { a.shows("第 1 / 2 页") }
        a.click("下一页")
        waitFor { a.shows("登顶记录") }
        a.click("上一页")
        waitFor { a.shows("阿尔卑斯攀登社") }
        a.click("阿尔卑斯攀登社")
        waitFor { a.shows("冰壁技术\n含试看视频") }
        a.click("绳索入门")
        // A lesson label joins title, chapter, access state and duration; the walk shows the
        // playable, trial and no-access states.
        val lesson = "基础绳结\n第一章 绳结 · 播放 · 2:05"
        waitFor { lesson in a.texts() }
        assertTrue(a.shows("保护站搭建\n第一章 绳结 · 试看 · 10:10") && a.shows("绳上自救\n第二章 救援 · 无访问权限 · 15:05"))
        a.click("搜索")
        a.views().filterIsInstance<EditText>().last().setText("绳")
        a.click("搜索")
        // Search lists the playable lesson but not the one without access.
        assertTrue("私有媒体 · 基础绳结" in a.texts() && "私有媒体 · 绳上自救" !in a.texts())
        // Two backs close the search and its panel, returning to the lesson list.
        a.back()
        a.back()
        a.click(lesson)
        waitFor { "基础绳结" in a.texts() }
        assertFalse(lesson in a.texts())
        // Each back shows the previous level, in order: the lesson list, the course list, then the
        // two community lists.
        for (shown in listOf(lesson, "冰壁技术\n含试看视频", "岩场日记", "高山向导营")) {
            a.back()
            waitFor { shown in a.texts() }
        }
    }

    @Test fun legalTextsShowTheirVersion() {
        val a = launch().get()
        a.click("账号")
        waitFor { a.shows("未登录攀登者通行证") }
        a.click("协议与关于")
        assertTrue(a.shows("协议与关于 · 1.0") && a.shows("应用包名　club.lorsatra.player.probe"))
        a.click("用户服务协议")
        waitFor { a.shows("版本  2025.1") }
        assertTrue(a.shows("使用本服务即表示同意本协议。"))
        a.back()
        a.click("隐私政策")
        waitFor { a.shows("版本  2025.2") }
    }

    /**
     * While silent the stub never answers, and 12.1 s of idling must reach the load-failure
     * message. Each failNext code then maps to its own message: the first is reached through the
     * cloud tab, the rest through retry.
     */
    @Test fun errorsOfferRetry() {
        val a = launch().get()
        CloudWebView.silent = true
        a.click("账号")
        idle(12100)
        assertTrue(a.shows("加载失败，请检查网络后重试。"))
        CloudWebView.silent = false
        a.click("重试")
        waitFor { a.shows("未登录攀登者通行证") }
        listOf("permission" to "当前账号没有访问权限。", "unavailable-directory" to "文件夹暂时不可用。",
            "rate" to "请求较频繁，请稍后重试。", "login" to "登录后可查看账户授权的云上媒体。").forEachIndexed { i, (code, text) ->
            CloudWebView.failNext = code
            a.click(if (i == 0) "云播" else "重试")
            waitFor { a.shows(text) }
        }
    }

    /**
     * Saves state inside a course folder and restores it into fresh activities. The untouched
     * bundle returns to the lessons. A pages array of the wrong length, or an id holding '/',
     * falls back to the top community list.
     */
    @Test fun restoredTrailIsKeptOnlyWhenConsistent() {
        val c = launch()
        val a = c.get()
        a.signIn()
        a.click("私有媒体")
        waitFor { a.shows("抱石俱乐部") }
        a.click("阿尔卑斯攀登社")
        waitFor { a.shows("绳索入门") }
        val state = Bundle()
        c.pause().saveInstanceState(state).stop().destroy()
        fun restored(shown: String, edit: Bundle.() -> Unit = {}) {
            // Bundle(state) copies the saved state, so each edit starts from the same snapshot.
            val again = Robolectric.buildActivity(MainActivity::class.java).setup(Bundle(state).apply(edit))
            waitFor { again.get().shows(shown) }
            again.pause().stop().destroy()
        }
        restored("绳索入门")
        restored("抱石俱乐部") { putIntArray("folderPages", intArrayOf(1, 0)) }
        restored("抱石俱乐部") {
            putStringArrayList("folderIds", arrayListOf("alps", "b/d"))
            putStringArrayList("folderNames", arrayListOf("A", "B"))
            putIntArray("folderPages", intArrayOf(1, 1, 1))
        }
    }

    /**
     * A signedIn event before the page is ready is dropped, while ready and back pass through.
     * Replies with an unknown id or a non-boolean ok are ignored, and a long but valid reply for
     * id 1 is delivered. A 262145-character non-JSON message and an unfinished "{" each count as
     * broken.
     */
    @Test fun surfaceReceiveDropsWhatItMustAndBreaksOnBadInput() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = mutableListOf<String>()
        val replies = mutableListOf<JSONObject>()
        var broken = 0
        val s = CloudSurface(a, FrameLayout(a), { events += it }, { broken++ }, {})
        s.open()
        s.receive("""{"event":"signedIn"}""")
        idle()
        s.receive("""{"event":"ready"}""")
        s.receive("""{"event":"back"}""")
        assertEquals(listOf("ready", "back"), events)
        s.request("legal", JSONObject()) { replies += it }
        s.receive("""{"id":0,"ok":true}""")
        s.receive("""{"id":1,"ok":"true"}""")
        assertEquals(0, replies.size)
        s.receive("""{"id":1,"ok":true,"text":"${"a".repeat(300000)}"}""")
        idle()
        assertEquals(1 to 0, replies.size to broken)
        s.receive("x".repeat(262145))
        s.receive("{")
        assertEquals(2, broken)
    }
}
