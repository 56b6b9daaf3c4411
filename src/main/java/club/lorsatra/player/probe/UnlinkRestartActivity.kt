/*
 * Restarts the app in a fresh task: handoff launches this screen with a new Binder and kills the
 * calling process, and this screen starts MainActivity only once that binder is dead. The death
 * callback and onResume both call proceedIfReady, so the restart happens once, after whichever
 * comes last.
 */
package club.lorsatra.player.probe

import android.app.Activity
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import android.os.RemoteException
import android.view.Gravity
import android.widget.TextView

class UnlinkRestartActivity : Activity() {
    private var previous: IBinder? = null
    private var launched = false
    private var resumed = false
    /**
     * Death notices can arrive on a binder thread, so the check is moved onto the main thread.
     */
    private val death = IBinder.DeathRecipient { runOnUiThread { proceedIfReady() } }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(TextView(this).apply {
            text = "正在解除播放器关联…"
            gravity = Gravity.CENTER
            setBackgroundColor(getColor(R.color.canvas)); setTextColor(getColor(R.color.ink))
        })
        previous = intent.extras?.getBinder("previous")
        previous?.let {
            // If linking fails, the binder is treated as already gone and the restart proceeds on
            // resume.
            try { it.linkToDeath(death, 0) } catch (_: RemoteException) { previous = null }
        }
    }

    override fun onResume() { super.onResume(); resumed = true; proceedIfReady() }
    override fun onPause() { resumed = false; super.onPause() }

    private fun proceedIfReady() {
        // launched prevents a second launch when both resume and the death notice arrive.
        if (!resumed || launched || previous?.isBinderAlive == true) return
        launched = true
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    override fun onDestroy() {
        // Any failure to unlink is ignored through runCatching.
        previous?.takeIf { it.isBinderAlive }?.runCatching { unlinkToDeath(death, 0) }
        super.onDestroy()
    }

    companion object {
        fun handoff(activity: Activity) {
            activity.startActivity(Intent(activity, UnlinkRestartActivity::class.java)
                .putExtras(Bundle().apply { putBinder("previous", Binder()) })
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            Process.killProcess(Process.myPid())
        }
    }
}
