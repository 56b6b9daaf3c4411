/*
 * Downloads and decodes an avatar over HTTPS within strict limits: no redirects, short timeouts,
 * status 200 only, an image MIME allow-list checked against both the header and the decoded data,
 * a 5 MiB body cap and a dimension cap. The body is read fully into memory, measured with a
 * bounds-only decode, then decoded with a power-of-two sample size. Every rejected step returns
 * null.
 */
@file:JvmName("ProfileAvatarKt")

package club.lorsatra.player.probe

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.net.CookieHandler
import java.net.URI
import javax.net.ssl.HttpsURLConnection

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
        if (connection.responseCode != 200 || connection.contentLengthLong > MAX_BYTES) {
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
