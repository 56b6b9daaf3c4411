/*
 * Builds a PublicProfile only through read(), which normalizes untrusted strings. The nickname is
 * trimmed and falls back to a fixed text when it is unusable. The public ID is kept only if it
 * fits a pattern and a numeric floor. The avatar URL is kept only as an HTTPS URI on allow-listed
 * hosts with a strictly shaped path. A rejected ID or avatar becomes null rather than an error.
 */
package club.lorsatra.player.probe

import java.net.URI
import java.net.URISyntaxException

class PublicProfile private constructor(
    val nickname: String,
    val publicId: String?,
    val avatar: URI?
) {
    companion object {
        /**
         * The prefix is followed by 4 to 10 digits with no leading zero.
         */
        private val id = Regex("PDZ[1-9][0-9]{3,9}")
        private val publicHost = Regex(
            "(?:[a-z0-9-]+\\.)+player\\.example|" +
                "[a-z0-9-]+\\.oss-[a-z0-9-]+\\.aliyuncs\\.com|" +
                "[a-z0-9-]+\\.cos\\.[a-z0-9-]+\\.myqcloud\\.com"
        )
        private val objectPath = Regex(
            "(/[-A-Za-z0-9_]+)*/avatars/" +
                "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-" +
                "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}/[0-9a-f]{16}\\.(jpg|png|webp)"
        )

        fun read(nickname: String?, publicId: String?, avatarUrl: String?): PublicProfile {
            val visibleName = nickname?.trim()
                ?.takeIf { it.isNotBlank() && it.length <= 128 && it.none(Char::isISOControl) }
                ?: "已登录攀登者通行证"
            val trustedPublicId = publicId
                ?.takeIf { id.matches(it) }
                ?.takeIf { (it.substring(3).toLongOrNull() ?: 0) >= 1001 }
            val trustedAvatar = avatarUrl
                ?.takeIf { it.length <= 2048 }
                ?.let {
                    try {
                        URI(it)
                    } catch (_: URISyntaxException) {
                        null
                    }
                }
                ?.takeIf {
                    // Requires the default port and no user info, query or fragment. matches()
                    // tests the whole host and path, so the host must be lowercase, and the path
                    // must end in /avatars/, a UUID-shaped segment and a 16-hex-digit file name.
                    it.scheme == "https" &&
                        publicHost.matches(it.host.orEmpty()) &&
                        it.port == -1 &&
                        it.rawUserInfo == null &&
                        it.rawQuery == null &&
                        it.rawFragment == null &&
                        objectPath.matches(it.rawPath.orEmpty())
                }
            return PublicProfile(visibleName, trustedPublicId, trustedAvatar)
        }
    }
}
