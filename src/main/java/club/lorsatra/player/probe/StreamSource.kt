package club.lorsatra.player.probe

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import java.io.IOException

/**
 * Remote HTTPS media, read through media3's HTTP source. Redirects never leave https, and both the
 * requested address and the one a request ends at must pass MediaAddress.
 */
class StreamSource private constructor(private val http: DataSource) : DataSource by http {
    constructor() : this(DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(false).createDataSource())

    override fun open(dataSpec: DataSpec): Long {
        if (!MediaAddress.accepts(dataSpec.uri.toString())) throw IOException("地址不被接受")
        val length = http.open(dataSpec)
        if (!MediaAddress.accepts(http.uri.toString())) {
            http.close()
            throw IOException("跳转地址不被接受")
        }
        return length
    }

    override fun getResponseHeaders(): Map<String, List<String>> = http.responseHeaders

    companion object {
        private val playlists = setOf("application/vnd.apple.mpegurl", "application/x-mpegurl", "audio/mpegurl", "audio/x-mpegurl")

        /**
         * True for an HLS playlist, false for direct audio or video, null when the first bytes are
         * neither. Network and refusal errors are thrown.
         */
        fun probe(address: String): Boolean? {
            val source = StreamSource()
            try {
                source.open(DataSpec.Builder().setUri(address).setLength(4096).build())
                val head = ByteArray(4096)
                var size = 0
                while (size < head.size) {
                    val read = source.read(head, size, head.size - size)
                    if (read == C.RESULT_END_OF_INPUT) break
                    size += read
                }
                if (size == 0) return null
                val type = source.responseHeaders.entries
                    .firstOrNull { it.key.equals("Content-Type", true) }?.value?.firstOrNull()
                    .orEmpty().substringBefore(';').trim().lowercase()
                val text = String(head, 0, size, Charsets.UTF_8).trimStart { it == '\uFEFF' || it.isWhitespace() }
                return when {
                    text.startsWith("#EXTM3U") || type in playlists -> true
                    type.startsWith("audio/") || type.startsWith("video/") || media(head, size) -> false
                    else -> null
                }
            } finally {
                source.close()
            }
        }

        private fun media(head: ByteArray, size: Int): Boolean {
            fun bytes(offset: Int, vararg values: Int) =
                size >= offset + values.size && values.indices.all { head[offset + it] == values[it].toByte() }
            fun at(offset: Int, tag: String) = bytes(offset, *tag.map { it.code }.toIntArray())
            return at(4, "ftyp") || at(0, "ID3") || (at(0, "RIFF") && at(8, "WAVE")) || at(0, "OggS") ||
                at(0, "fLaC") || bytes(0, 0x1A, 0x45, 0xDF, 0xA3) || (bytes(0, 0x47) && bytes(188, 0x47)) ||
                (size > 1 && head[0] == 0xFF.toByte() && head[1].toInt() and 0xE0 == 0xE0)
        }
    }
}
