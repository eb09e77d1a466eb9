package app.tasks

import android.content.Context
import androidx.profileinstaller.ProfileInstaller

/**
 * Posted by TaskRunnable's kind 0 after the start has settled; kind 0, the only one, writes the
 * app's install profile on a background thread, keeping the disk work off the main thread.
 */
class DelayedInstallTask(@JvmField val context: Context, @JvmField val kind: Int) : Runnable {
    override fun run() {
        Thread { ProfileInstaller.writeProfile(context) }.start()
    }
}
