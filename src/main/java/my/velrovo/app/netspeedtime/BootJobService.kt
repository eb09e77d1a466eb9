package my.velrovo.app.netspeedtime

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build

import androidx.annotation.RequiresApi
import app.tasks.TaskRunnable

/**
 * Starts the overlay and announcer services off the main thread (TaskRunnable's boot branch),
 * which then finishes the job without asking to be rescheduled.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class BootJobService : JobService() {

    companion object {}

    override fun onStartJob(params: JobParameters): Boolean {
        Thread(TaskRunnable(3, this, params)).start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        return false
    }
}
