/*
 * Describes what to show: nothing, a local URI or remote address with resume position, or a cloud
 * page.
 */
package club.lorsatra.player.probe

sealed interface PlaybackSelection {
    data object Empty : PlaybackSelection
    data class Local(val uri: String, val positionMs: Long = 0L) : PlaybackSelection
    data class Remote(
        val address: String,
        val hls: Boolean,
        val positionMs: Long = 0L
    ) : PlaybackSelection
    data class Cloud(val page: String) : PlaybackSelection
}
