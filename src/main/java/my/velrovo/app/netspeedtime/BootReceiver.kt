package my.velrovo.app.netspeedtime

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Schedules BootJobService once after boot; the job restarts the overlay and the announcer.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val jobInfo = JobInfo.Builder(1004, ComponentName(context, BootJobService::class.java))
            .setOverrideDeadline(0)
            .build()
        context.getSystemService(JobScheduler::class.java).schedule(jobInfo)
    }
}
