package club.lorsatra.player.probe

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.IOException

/**
 * The link of this player with a cloud account. More than one instance is alive at once, so
 * every value is read from and committed to storage, never held here.
 */
class PlayerAssociation(private val context: Context) {
    private val prefs = context.getSharedPreferences("player_association", Context.MODE_PRIVATE)

    val epoch: Long get() = prefs.getLong("epoch", 0L)
    val pending: Boolean get() = prefs.getBoolean("pending", false)
    val notice: Boolean get() = prefs.getBoolean("notice", false)
    val detached: Boolean get() = prefs.getBoolean("detached", false)

    fun acknowledge() = write { putBoolean("notice", false) }

    fun begin() = write { putBoolean("pending", true) }

    fun linked() = write { putBoolean("detached", false) }

    /**
     * Deletes everything the embedded cloud page stored: the WebView's cookies, web storage,
     * databases and cache all live in these folders. No WebView has started in this process, so
     * the files are removed directly rather than through CookieManager or WebStorage, which would
     * load the engine and open the very files being deleted.
     */
    fun eraseBeforeBrowserStarts() {
        val data = File(context.applicationInfo.dataDir).listFiles { file -> file.name.startsWith("app_webview") }
        val cache = context.cacheDir.listFiles { file ->
            file.name.startsWith("WebView") || file.name.startsWith("org.chromium.android_webview")
        }
        val folders = data.orEmpty().toList() + cache.orEmpty()
        for (folder in folders) if (!folder.deleteRecursively()) throw IOException("未能删除 ${folder.name}")
        val next = epoch + 1
        write {
            putLong("epoch", next)
            putBoolean("pending", false)
            putBoolean("notice", true)
            putBoolean("detached", true)
        }
    }

    private fun write(change: SharedPreferences.Editor.() -> Unit) {
        val stored = prefs.all
        val editor = prefs.edit()
        editor.change()
        if (editor.commit()) return
        // A refused commit has still changed the values held in memory: put back the stored ones.
        prefs.edit().clear().apply {
            stored.forEach { (key, value) -> if (value is Long) putLong(key, value) else if (value is Boolean) putBoolean(key, value) }
        }.commit()
        throw IOException("未能保存播放器关联状态")
    }
}
