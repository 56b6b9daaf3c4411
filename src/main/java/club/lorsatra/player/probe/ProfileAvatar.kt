/*
 * Shows a profile avatar in an ImageView: a padded placeholder drawable appears at once, then a
 * bitmap is fetched on one background thread and posted back to the main thread. A generation
 * counter, bumped by clear(), lets the posted callback drop results from requests that were
 * replaced. show() calls clear() first, so only the newest request can apply. destroy() shuts the
 * worker down, so it must be the last call.
 */
package club.lorsatra.player.probe

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.CookieHandler
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.net.ssl.HttpsURLConnection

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

/*
 * Downloads and decodes an avatar over HTTPS within strict limits: no redirects, short timeouts,
 * status 200 only, an image MIME allow-list checked against both the header and the decoded data,
 * a 5 MiB body cap and a dimension cap. The body is read fully into memory, measured with a
 * bounds-only decode, then decoded with a power-of-two sample size. Every rejected step returns
 * null.
 */
private val allowedMimeTypes = setOf("image/jpeg", "image/png", "image/webp")
private const val MAX_BYTES = 5 * 1024 * 1024

internal fun loadPublicAvatar(uri: URI): Bitmap? {
    // Refuses to load at all while a process-wide cookie handler is installed, before any
    // connection is opened.
    if (CookieHandler.getDefault() != null) return null
    // A non-HTTPS URI makes this cast throw ClassCastException, which ProfileAvatar catches as a
    // RuntimeException.
    val connection = uri.toURL().openConnection() as HttpsURLConnection
    return try {
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 4000
        connection.readTimeout = 5000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "image/jpeg,image/png,image/webp")
        // contentLengthLong is -1 when the length is unknown and passes this check; the read loop
        // then enforces the cap.
        if (connection.responseCode != HttpURLConnection.HTTP_OK || connection.contentLengthLong > MAX_BYTES) {
            return null
        }
        // Parameters are stripped and case folded, e.g. "image/PNG; q=1" becomes "image/png".
        val mime = connection.contentType?.substringBefore(';')?.lowercase() ?: return null
        if (mime !in allowedMimeTypes) {
            return null
        }

        val bytes = connection.inputStream.use { input ->
            val buffer = ByteArray(8192)
            val output = ByteArrayOutputStream()
            // The loop stops on interrupt, and the check after the loop turns a cut-short body
            // into null.
            while (!Thread.currentThread().isInterrupted) {
                val read = input.read(buffer)
                if (read < 0) break
                if (output.size() + read > MAX_BYTES) return null
                output.write(buffer, 0, read)
            }
            if (Thread.currentThread().isInterrupted) return null
            output.toByteArray()
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth !in 1..16384 || bounds.outHeight !in 1..16384 || bounds.outMimeType !in allowedMimeTypes) {
            return null
        }
        val options = BitmapFactory.Options().apply {
            val longSide = maxOf(bounds.outWidth, bounds.outHeight)
            inSampleSize = 1
            // Halves until the long side fits 384, e.g. 4000 px: 4000, 2000, 1000, 500, 250,
            // giving inSampleSize 16.
            while (longSide / inSampleSize > 384) inSampleSize *= 2
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    } finally {
        // Runs on every early return as well, so the connection is always released.
        connection.disconnect()
    }
}
