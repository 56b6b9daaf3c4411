/*
 * Drives a PlaybackSurface through close-then-open cycles as the selection, foreground state and
 * destruction change. Each transition closes the surface first. It opens the current selection
 * only after the close reports success, and only while in the foreground and not destroyed. Before
 * each change, the surface position is copied back into the selection. Any surface exception or
 * failed close latches failure, clears both selections and calls onFailure.
 */
package club.lorsatra.player.probe

import java.net.URI

class PlaybackLifecycle(
    private val surface: PlaybackSurface,
    private val onFailure: () -> Unit = {}
) {
    var selection: PlaybackSelection = PlaybackSelection.Empty
        private set
    var failed = false
        private set
    private var foreground = false
    private var destroyed = false
    private var closing = false
    private var active: PlaybackSelection = PlaybackSelection.Empty
    // Incremented by each transition and by surfaceFailed, so a close callback carrying an older
    // generation is ignored.
    private var closeGeneration = 0L

    fun select(next: PlaybackSelection): Boolean {
        if (destroyed || failed || !valid(next)) return false
        rememberPosition()
        // Reading the position can itself fail and latch failure, so the check is repeated before
        // the new selection is stored.
        if (failed) return false
        selection = next
        transition()
        return true
    }

    fun rememberCloudPage(page: String) {
        if (!destroyed && !failed && !closing && active is PlaybackSelection.Cloud &&
            CloudNavigation.isTab(page)
        ) {
            val cloud = PlaybackSelection.Cloud(page)
            active = cloud
            selection = cloud
        }
    }

    fun resume() {
        if (destroyed || failed || foreground) return
        foreground = true
        transition()
    }

    fun pause() {
        if (destroyed || !foreground) return
        foreground = false
        rememberPosition()
        transition()
    }

    fun snapshot(): PlaybackSelection {
        rememberPosition()
        return selection
    }

    fun destroy() {
        if (destroyed) return
        rememberPosition()
        destroyed = true
        foreground = false
        // After failure no transition can run, so the surface is only closed and never reopened.
        if (failed) cleanupAfterFailure() else transition()
    }

    private fun rememberPosition() {
        try {
            val current = selection
            // Positions are copied only when the surface is showing the same address or URI, so a
            // reading never lands on a different item; negative readings are clamped to zero.
            if (current is PlaybackSelection.Remote &&
                active.let { it is PlaybackSelection.Remote && it.address == current.address }
            ) {
                surface.localPositionMs()?.let {
                    selection = current.copy(positionMs = it.coerceAtLeast(0))
                }
            } else if (current is PlaybackSelection.Local &&
                active.let { it is PlaybackSelection.Local && it.uri == current.uri }
            ) {
                surface.localPositionMs()?.let {
                    selection = current.copy(positionMs = it.coerceAtLeast(0))
                }
            }
        } catch (_: Exception) {
            surfaceFailed()
        }
    }

    private fun transition() {
        if (closing || failed) return
        closing = true
        // Cleared before closing so rememberPosition ignores the surface until the selection is
        // reopened.
        active = PlaybackSelection.Empty
        val generation = ++closeGeneration
        var closed: CloseResult? = null
        // A close that completes while close() is still running is handled after it returns.
        var synchronous = true
        try {
            surface.close { result ->
                if (synchronous) {
                    // Once a synchronous Failed is seen it is kept, even if a later callback in
                    // the same close() reports success.
                    if (closed != CloseResult.Failed) closed = result
                } else completeTransition(generation, result)
            }
        } catch (_: Exception) {
            synchronous = false
            surfaceFailed()
            return
        }
        synchronous = false
        closed?.let { completeTransition(generation, it) }
    }

    private fun completeTransition(generation: Long, result: CloseResult) {
        if (!closing || generation != closeGeneration) return
        closing = false
        if (result == CloseResult.Failed) {
            surfaceFailed()
            return
        }
        // A successful close while in the background or after destroy leaves the surface closed; a
        // later resume or select reopens it.
        if (!foreground || destroyed || failed) return
        active = selection
        if (active != PlaybackSelection.Empty) {
            try {
                surface.open(active)
            } catch (_: Exception) {
                surfaceFailed()
            }
        }
    }

    fun surfaceFailed() {
        if (failed) return
        failed = true
        selection = PlaybackSelection.Empty
        active = PlaybackSelection.Empty
        // Bumping the generation turns any pending close callback into a no-op.
        ++closeGeneration
        closing = false
        cleanupAfterFailure()
        onFailure()
    }

    private fun cleanupAfterFailure() {
        try { surface.close {} } catch (_: Exception) { }
    }

    private fun valid(selection: PlaybackSelection): Boolean = when (selection) {
        PlaybackSelection.Empty -> true
        is PlaybackSelection.Cloud -> CloudNavigation.isTab(selection.page)
        is PlaybackSelection.Remote -> selection.positionMs >= 0 &&
            MediaAddress.accepts(selection.address)
        is PlaybackSelection.Local -> selection.positionMs >= 0 &&
            isLocalDocument(selection.uri)
    }

    companion object {
        fun isLocalDocument(value: String): Boolean = try {
            val uri = URI(value)
            // Accepts only content URIs with a non-empty authority and no fragment; unparsable
            // strings return false.
            uri.scheme == "content" && !uri.rawAuthority.isNullOrEmpty() &&
                uri.rawFragment == null
        } catch (_: Exception) {
            false
        }
    }
}
