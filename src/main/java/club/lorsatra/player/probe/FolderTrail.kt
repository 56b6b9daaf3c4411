package club.lorsatra.player.probe

data class FolderPage(val id: String?, val title: String, val page: Int)

/**
 * The private-media trail: the root (id null) plus at most two folders, each level with its page.
 */
class FolderTrail {
    private val levels = mutableListOf(ROOT)

    val current: FolderPage
        get() = levels.last()

    /**
     * The list kind to request for the current level.
     */
    val kind: String
        get() = when (levels.size) {
            1 -> "communities"
            2 -> "courses"
            else -> "lessons"
        }

    fun reset() {
        levels.clear()
        levels += ROOT
    }

    fun enter(id: String, title: String): Boolean {
        if (!validId(id) || levels.size > 2) return false
        levels += FolderPage(id, title, 1)
        return true
    }

    fun up(): Boolean {
        if (levels.size == 1) return false
        levels.removeAt(levels.lastIndex)
        return true
    }

    fun paginate(page: Int) {
        levels[levels.lastIndex] = current.copy(page = page)
    }

    fun snapshot(): List<FolderPage> = levels.toList()

    companion object {
        private val ROOT = FolderPage(null, "", 1)
        private val ID = Regex("[A-Za-z0-9_-]{1,128}")

        fun validId(id: String): Boolean = ID.matches(id)
    }
}
