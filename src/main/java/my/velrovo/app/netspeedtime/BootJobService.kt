package my.velrovo.app.netspeedtime

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build

import androidx.annotation.RequiresApi

/**
 * Starts the announcer service off the main thread, then finishes without asking to be
 * rescheduled.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class BootJobService : JobService() {

    companion object

    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            startBatteryAnnouncerService(this@BootJobService)
            jobFinished(params, false)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        return false
    }
}
