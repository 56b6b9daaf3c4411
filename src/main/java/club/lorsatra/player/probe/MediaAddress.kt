package club.lorsatra.player.probe

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder

/**
 * Refuses addresses other than https, and those with user info, a fragment, an invalid port,
 * whitespace or control characters, or a query key known to carry a credential.
 */
object MediaAddress {
    private val sensitive = Regex(
        "(?i)(token|credential|secret|signature|password|passwd|auth|cookie|api.?key|session|access.?key|^sig$|^key$)"
    )

    fun accepts(value: String): Boolean {
        if (value.length !in 9..4096 || value.any { it.code <= 0x20 || it == '\\' || it.code == 0x7f }) return false
        return try {
            val uri = URI(value)
            if (!uri.scheme.equals("https", true) || uri.host.isNullOrBlank() ||
                uri.rawUserInfo != null || uri.rawFragment != null || uri.port !in -1..65535 || uri.port == 0
            ) return false
            // With no query, the single key is empty and matches nothing.
            val query = uri.rawQuery.orEmpty().split('&', ';')
            query.all { parameter ->
                val key = URLDecoder.decode(parameter.substringBefore('='), "UTF-8")
                !sensitive.containsMatchIn(key)
            }
        } catch (_: URISyntaxException) {
            false
        } catch (_: IllegalArgumentException) {
            false
        }
    }
}
