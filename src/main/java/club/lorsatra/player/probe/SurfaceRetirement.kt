package club.lorsatra.player.probe

/**
 * Holds the current view and retires it: close lets it exit first and removes it on the first
 * done, destroy removes it at once. A done that comes after the view was removed is ignored.
 */
internal class SurfaceRetirement<T : Any>(
    private val onBeforeExit: (T, done: () -> Unit) -> Unit,
    private val onExitSettled: () -> Unit,
    private val onRemove: (T) -> Unit,
    private val onTerminal: () -> Unit,
) {
    var current: T? = null
        private set

    // Non-null while current is exiting: the close callbacks still to be answered.
    private var waiting: MutableList<(CloseResult) -> Unit>? = null

    fun create(make: () -> T): T {
        if (current != null) destroy()
        return make().also { current = it }
    }

    fun close(completed: (CloseResult) -> Unit) {
        val view = current ?: return completed(CloseResult.Released)
        waiting?.let {
            it += completed
            return
        }
        val callbacks = mutableListOf(completed)
        waiting = callbacks
        try {
            onBeforeExit(view) { if (waiting === callbacks) retire(false) }
        } catch (_: Exception) {
            if (waiting === callbacks) retire(true)
        }
    }

    fun destroy(): CloseResult = retire(false)

    private fun retire(failed: Boolean): CloseResult {
        val view = current
        val callbacks = waiting
        current = null
        waiting = null
        var result = if (failed) CloseResult.Failed else CloseResult.Released
        if (callbacks != null) onExitSettled()
        if (view != null) {
            try {
                onRemove(view)
            } catch (_: Exception) {
                result = CloseResult.Failed
            }
        }
        onTerminal()
        callbacks?.forEach { it(result) }
        return result
    }
}
