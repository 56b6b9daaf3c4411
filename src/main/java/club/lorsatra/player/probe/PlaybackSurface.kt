/*
 * Operations the lifecycle drives: open, close reporting a CloseResult, and read position.
 */
package club.lorsatra.player.probe

import org.json.JSONException

interface PlaybackSurface {
    fun open(selection: PlaybackSelection)
    fun close(completed: (CloseResult) -> Unit)
    @Throws(JSONException::class)
    fun localPositionMs(): Long?
}
