// Starts the app under Robolectric, its host here: registers the stand-ins of stubs/, launches
// MainActivity from the manifest's launcher intent, runs the main looper for a few seconds, prints
// the texts on screen and writes the window to target/start.png.
package examples

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import club.lorsatra.player.probe.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.FolderDocuments
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartExample {
    @Test
    fun start() {
        // The cloud page's stand-in is a shadow named in robolectric.properties; document storage
        // is registered here, over an empty folder.
        FolderDocuments.register(Files.createTempDirectory("documents").toFile())
        val context = RuntimeEnvironment.getApplication()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        repeat(300) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }

        val root = activity.window.decorView
        fun texts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
            else -> emptyList()
        }
        texts(root).forEach(::println)

        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/start.png")
    }
}
