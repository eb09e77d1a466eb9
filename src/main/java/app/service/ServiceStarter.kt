package app.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

object ServiceStarter {
    /**
     * Starts a service that may be started from the background: in the foreground on API 26+, so
     * the service must call startForeground soon after.
     */
    @JvmStatic
    fun startService(context: Context, intent: Intent) {
        ContextCompat.startForegroundService(context, intent)
    }
}
