package club.lorsatra.player.probe

import java.net.URI

object CloudNavigation {
    const val ORIGIN = "https://app.vendor.example"
    const val ROOT = "$ORIGIN/_player/android/v1/"
    const val INDEX = ROOT + "index.html"
    const val LIBRARY = "library"
    const val ACCOUNT = "account"
    const val CAST = "cast"

    /**
     * Tab names match exactly and case-sensitively.
     */
    fun isTab(value: String?): Boolean = value == LIBRARY || value == ACCOUNT || value == CAST

    /**
     * Exact match only, so the index URL with a query or fragment is refused.
     */
    fun allows(value: String?): Boolean = value == INDEX

    // Maps a bundled player URL to its local asset; the index only serves the main frame, the rest only subresources.
    fun asset(url: String, method: String, main: Boolean): String? {
        if (method != "GET") return null
        return when (url) {
            INDEX -> if (main) "index.html" else null
            ROOT + "view.css" -> if (!main) "view.css" else null
            ROOT + "client.js" -> if (!main) "client.js" else null
            else -> null
        }
    }

    // True for URLs under the player's reserved path on the origin host, or when the URL cannot be parsed.
    fun reserved(url: String): Boolean {
        return try {
            val value = URI(url)
            // A URI with no host, such as a relative one, is never reserved.
            if (!value.host.equals("app.vendor.example", ignoreCase = true)) {
                return false
            }
            if (value.path.orEmpty().startsWith("/_player", ignoreCase = true)) {
                return true
            }
            // Also catches paths that reach /_player only once dot segments resolve, such as
            // /a/../_player.
            value.normalize().path.orEmpty().startsWith("/_player", ignoreCase = true)
        } catch (_: Exception) {
            true
        }
    }
}
