/*
 * Shows a profile avatar in an ImageView: a padded placeholder drawable appears at once, then a
 * bitmap is fetched on one background thread and posted back to the main thread. A generation
 * counter, bumped by clear(), lets the posted callback drop results from requests that were
 * replaced. show() calls clear() first, so only the newest request can apply. destroy() shuts the
 * worker down, so it must be the last call.
 */
package club.lorsatra.player.probe

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.io.IOException
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class ProfileAvatar(private val fetch: (URI) -> Bitmap? = ::loadPublicAvatar) {
    private val main = Handler(Looper.getMainLooper())
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private var pending: Future<*>? = null
    private var generation = 0L

    fun show(view: ImageView, profile: PublicProfile) {
        clear()
        view.scaleType = ImageView.ScaleType.FIT_CENTER
        // Three density-independent pixels converted to pixels, e.g. density 2.0 gives 6 px.
        val padding = (3 * view.resources.displayMetrics.density).toInt()
        view.setPadding(padding, padding, padding, padding)
        view.setImageResource(R.drawable.registered_mark)
        // With no avatar URI the placeholder stays and no work is submitted.
        val avatar = profile.avatar ?: return
        val startedGeneration = generation
        pending = worker.submit {
            val bitmap = try {
                // Every IO or runtime failure becomes null, which leaves the placeholder in place.
                fetch(avatar)
            } catch (_: IOException) {
                null
            } catch (_: RuntimeException) {
                null
            }
            main.post {
                // Drop results of a request superseded by clear() or a later show().
                if (startedGeneration == generation && bitmap != null && view.isAttachedToWindow) {
                    view.setPadding(0, 0, 0, 0)
                    view.scaleType = ImageView.ScaleType.CENTER_CROP
                    view.setImageBitmap(bitmap)
                }
            }
        }
    }

    fun clear() {
        // Incrementing invalidates callbacks that cancel() can no longer stop because they are
        // already posted.
        generation++
        pending?.cancel(true)
        pending = null
    }

    fun destroy() {
        clear()
        worker.shutdownNow()
    }
}
