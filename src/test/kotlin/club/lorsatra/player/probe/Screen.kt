package club.lorsatra.player.probe

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

// Drives the app as a person would: views are found by their text and clicked.

/** Clears the process-wide flags of MainActivity, as a new process has them. */
fun newProcess() {
    for (flag in listOf("usedInProcess", "coldStartSeen")) {
        MainActivity::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(null, false)
    }
}

fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Runs the main looper for the given time in 10 ms steps, letting worker threads run between. */
fun idle(millis: Long = 0) {
    val looper = shadowOf(Looper.getMainLooper())
    looper.idle()
    for (step in 0 until millis / 10) {
        looper.idleFor(Duration.ofMillis(10))
        Thread.sleep(1)
    }
}

/** Idles until the condition holds, failing after the given real time. */
fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out; screen: ${current?.texts()}" }
        idle(10)
        Thread.sleep(4)
    }
}

private var current: Activity? = null

fun Activity.views(): List<View> {
    current = this
    val found = ArrayList<View>()
    fun walk(view: View) {
        if (!view.isShown) return
        found += view
        if (view is ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index))
    }
    walk(window.decorView)
    return found
}

fun Activity.texts(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }

fun Activity.shows(text: String) = texts().any { text in it }

/** Clicks the top-most shown view whose text or description is the given text. */
fun Activity.click(text: String) {
    val view = views().lastOrNull { it.contentDescription == text || (it as? TextView)?.text?.toString() == text }
        ?: error("no \"$text\" on screen: ${texts()}")
    generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
    idle()
}

/** Escape, pressed and released: the app's keyboard back. */
fun Activity.back() {
    for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_ESCAPE))
    idle()
}

/** Signs the stand-in's account in from the account tab. */
fun Activity.signIn() {
    click("账号")
    waitFor { shows("未登录攀登者通行证") }
    click("通行证登录")
    waitFor { shows("攀登者通行证  PDZ100234") }
}

/** Writes the given seconds of 8 kHz mono 16-bit silence as a WAV file. */
fun wav(file: File, seconds: Int = 1) {
    val size = 16000 * seconds
    file.writeBytes(ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + size)
        .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2)
        .putShort(16).put("data".toByteArray()).putInt(size).array())
}
