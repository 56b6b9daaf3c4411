package club.lorsatra.player.probe

import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import stubs.CloudWebView

@RunWith(RobolectricTestRunner::class)
class UnlinkTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Folders where the association's file and its backup go: every commit of it fails, as on a full disk. */
    private fun jam(on: Boolean) {
        val file = File(app.dataDir, "shared_prefs/player_association.xml")
        for (path in listOf(file, File("$file.bak"))) { path.deleteRecursively(); if (on) File(path, "x").mkdirs() }
    }

    private fun device(a: MainActivity) { a.click("设备与安全"); a.click("解除播放器关联并删除相关数据") }

    /** The old process's binder, which dies when the test says so. */
    private class Sender : Binder() {
        var death: IBinder.DeathRecipient? = null
        override fun isBinderAlive() = death != null
        override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) { death = recipient }
    }

    @Test fun deviceAndSecurity() {
        val a = launch().get()
        a.click("账号"); a.click("设备与安全")
        assertTrue(a.shows("${Build.MODEL}\nAndroid ${Build.VERSION.RELEASE}"))
        a.click("应用权限")
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${a.packageName}", settings.dataString)
    }

    @Test fun unlinkHandsOffThenErasesOnRestart() {
        newProcess()
        val a = launch().get()
        a.signIn()
        device(a); a.click("确认解除并删除")
        assertTrue(PlayerAssociation(app).pending && a.shows("正在清理此设备的播放器关联…"))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        val sender = Sender()
        val restart = Robolectric.buildActivity(UnlinkRestartActivity::class.java,
            Intent(shadowOf(a).nextStartedActivity).putExtras(Bundle().apply { putBinder("previous", sender) })).setup().get()
        assertNull(shadowOf(restart).nextStartedActivity)
        sender.death!!.also { sender.death = null }.binderDied()
        assertEquals(MainActivity::class.java.name, shadowOf(restart).nextStartedActivity.component!!.className)

        newProcess(); CloudWebView.failNext = "rate"
        val c = launch()
        waitFor { c.get().shows("已解除播放器关联") }
        assertFalse(File(app.dataDir, "app_webview").exists())
        c.get().click("知道了")
        waitFor { c.get().shows("未登录攀登者通行证") }
        assertEquals("rate", CloudWebView.failNext) // the page was not asked
        CloudWebView.failNext = null
        c.get().click("通行证登录"); waitFor { c.get().shows("山野行者") }
        newProcess()
        assertFalse(launch().get().shows("已解除播放器关联"))
    }

    @Test fun confirmRefusedWhenAccountMovedOrRequestUnsaved() {
        val a = launch().get()
        a.click("账号"); waitFor { a.shows("未登录攀登者通行证") }
        device(a); CloudWebView.expire(); idle()
        a.click("确认解除并删除")
        assertTrue(a.shows("账号状态已变化"))
        a.click("知道了")
        assertTrue(a.shows("应用权限") && !a.shows("账号状态已变化"))
        jam(true)
        a.click("解除播放器关联并删除相关数据"); a.click("确认解除并删除")
        assertTrue(a.shows("未能保存清理请求，请重试。") && a.shows("应用权限"))
        assertNull(shadowOf(a).nextStartedActivity)
        jam(false); a.click("关闭"); a.click("通行证登录") // storage is back: so is sign-in
        waitFor { a.shows("山野行者") }
    }

    @Test fun failedErasureOffersRetry() {
        PlayerAssociation(app).begin(); jam(true); newProcess()
        val c = launch()
        waitFor { c.get().shows("尚未完成清理。请检查设备存储空间后重试。") }
        jam(false); c.get().click("重试")
        waitFor { c.get().shows("已解除播放器关联") }
    }

    @Test fun unreadableStateIsReadAgainOnRetry() {
        newProcess(); File(app.dataDir, "app_webview").mkdirs()
        val prefs = app.getSharedPreferences("player_association", 0)
        prefs.edit().putString("epoch", "?").commit()
        val c = launch()
        assertTrue(c.get().shows("暂时无法读取此设备的关联状态，请重试。"))
        prefs.edit().remove("epoch").commit(); c.get().click("重试")
        waitFor { c.get().shows("本地媒体") }
        assertTrue(File(app.dataDir, "app_webview").exists()) // no unlink was asked: nothing is erased
        assertFalse(PlayerAssociation(app).notice || c.get().shows("已解除播放器关联"))
    }

    @Test fun savedStateFromAnotherEpochIsNotReused() {
        val c = launch(); c.get().click("账号")
        val saved = Bundle().also { c.saveInstanceState(it) }
        val again = { Robolectric.buildActivity(MainActivity::class.java).setup(saved).get() }
        assertTrue(again().shows("设备与安全"))
        PlayerAssociation(app).apply { eraseBeforeBrowserStarts(); acknowledge() }
        assertFalse(again().shows("设备与安全"))
    }
}
