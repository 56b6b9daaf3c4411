/*
 * Holds at most one resource: attach() requires an empty slot, and release() empties it only if
 * dispose succeeds, keeping the resource for a retry.
 */
package club.lorsatra.player.probe

class RetainedResource<T : Any> {
    var value: T? = null
        private set

    fun attach(resource: T) {
        check(value == null)
        value = resource
    }

    fun release(dispose: (T) -> Unit): Boolean {
        val resource = value ?: return true
        return try {
            dispose(resource)
            value = null
            true
        } catch (_: Exception) {
            false
        }
    }
}
