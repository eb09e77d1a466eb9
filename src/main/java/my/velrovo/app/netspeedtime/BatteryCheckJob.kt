/*
 * Job run on the schedule that MINIMAL mode sets up. It reads the sticky battery state on a
 * background thread. When the battery is full and plugged in, it starts BatteryAnnouncerService
 * with a JOB_BATTERY_CHECK intent carrying those readings. The job then reports itself finished
 * without asking for a retry.
 */
package my.velrovo.app.netspeedtime

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build

import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class BatteryCheckJob : JobService() {

    /**
     * Returning true keeps the job open until jobFinished is called from the worker thread.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            requestBatteryCheck(this)
            jobFinished(params, false)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning false means an interrupted check is not rescheduled.
        return false
    }

    companion object {

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        fun requestBatteryCheck(context: Context) {
            val batteryStatus = context.registerReceiver(
                null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            ) ?: return
            val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Same percent formula as the service; for example, level 100 of scale 100 gives 100,
            // which also counts as full.
            val percent = if (level >= 0 && scale > 0) {
                (level * 100) / scale
            } else {
                -1
            }

            val isFullyCharged = status == BatteryManager.BATTERY_STATUS_FULL || percent == 100
            val isCharging = plugged != 0

            if (isFullyCharged && isCharging) {
                val intent = Intent(context, BatteryAnnouncerService::class.java).apply {
                    action = "JOB_BATTERY_CHECK"
                    putExtra("battery_level", percent)
                    putExtra("battery_status", status)
                    putExtra("battery_plugged", plugged)
                }
                context.startService(intent)
            }
        }
    }
}
