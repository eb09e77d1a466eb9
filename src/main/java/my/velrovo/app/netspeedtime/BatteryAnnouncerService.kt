/*
 * Foreground service that speaks battery events through text-to-speech. It holds the state that
 * BatteryChargeReceiver and ScreenStateReceiver read and change, chiefly announcementMode. After
 * each mode change they call refreshMonitoring, which chooses between a live battery receiver
 * (AGGRESSIVE), a periodic charging-only BatteryCheckJob (MINIMAL), or neither (NONE). announce
 * raises the music stream to a stored percent, speaks, and restores the earlier volume 5000 ms
 * later. While the device is full and charging, a repeat loop re-announces every 10000 ms until it
 * is stopped.
 */
package my.velrovo.app.netspeedtime

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import announcer.AnnouncementMode

import java.util.Locale

@RequiresApi(Build.VERSION_CODES.O)
class BatteryAnnouncerService : Service() {

    companion object {
        /**
         * BatteryChargeReceiver reads battery_health_enabled from this same preferences file.
         */
        fun getSharedPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences("battery_announcer", Context.MODE_PRIVATE)

        /**
         * The volume is a percent of the maximum; gives 50 when the value has never been stored.
         */
        fun loadAnnouncementVolume(context: Context): Float =
            getSharedPreferences(context).getFloat("announcement_volume", 50f)
    }
    private var tts: TextToSpeech? = null
    /**
     * Set from the TextToSpeech init callback; announce does nothing until it is true.
     */
    private var ttsReady = false
    private var batteryReceiver: BatteryChargeReceiver? = null
    private var screenReceiver: ScreenStateReceiver? = null

    /**
     * Written by BatteryChargeReceiver to limit battery-changed handling to one pass per 2000 ms;
     * the starting value of 0 lets the first broadcast through.
     */
    var lastBatteryUpdate = 0L
    /**
     * Time of the last "Fully charged!" announcement, checked against a 10000 ms cooldown and
     * reset to 0 on power connect.
     */
    var lastFullChargeAnnounce = 0L
    /**
     * Pending mainHandler runnable that restores savedVolume; it is removed before each new
     * announcement, so at most one is pending.
     */
    private var volumeRestoreTask: Runnable? = null
    private var repeatHandler: Handler? = null
    private var repeatTask: Runnable? = null
    private var repeatingActive = false
    val logTag = "BatteryAnnouncerService"
    private val notificationId = 1002
    private val channelId = "battery_announcer_channel_v2"
    /**
     * The same id is used to schedule and to cancel BatteryCheckJob, so a new schedule replaces
     * the old job.
     */
    private val jobId = 1003

    var announcementMode = AnnouncementMode.AGGRESSIVE
    /**
     * Lowest low-battery threshold already announced; 100 means none has been announced since the
     * last power connect.
     */
    var lastWarningLevel = 100
    /**
     * Last battery health value handled by BatteryChargeReceiver, so each change is spoken only
     * once.
     */
    var lastBatteryHealth = BatteryManager.BATTERY_HEALTH_GOOD
    /**
     * Music volume from before announce raised it; -1 means there is nothing to restore.
     */
    private var savedVolume = -1

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Monitor shared with the receivers for changes to the mode, the volume and the repeat loop.
     */
    val lock = Any()

    /**
     * Reads the sticky battery intent without registering a receiver and scales the level to a
     * percent; for example, level 45 of scale 50 gives 90. Missing extras or a zero scale give -1.
     */
    fun getBatteryPercent(): Int {
        val batteryStatus = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        return if (level >= 0 && scale > 0) {
            level * 100 / scale
        } else {
            -1
        }
    }

    @SuppressLint("NewApi")
    override fun onCreate() {
        super.onCreate()

        // A minimum-importance channel with no sound or vibration keeps the required foreground
        // notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Battery Announcer Service",
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = "Battery monitoring service channel"
                setSound(null, null)
                enableVibration(false)
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Battery Announcer")
            .setContentText("Ready to announce charging status")
            .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .setOngoing(true)
            .setGroup("netspeedtime_services")
            .setShowWhen(false)
            .build()

        startForeground(notificationId, notification)

        // Speech starts up asynchronously; any announcement made before this callback is dropped
        // by announce.
        tts = TextToSpeech(this) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            if (ttsReady) {
                tts?.language = Locale.US
            }
        }

        val initialIntent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val isCharging = initialIntent?.let {
            val plugged = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
            plugged != 0
        } ?: false
        announcementMode = if (isCharging) AnnouncementMode.AGGRESSIVE else AnnouncementMode.AGGRESSIVE

        screenReceiver = ScreenStateReceiver(this)
        IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }.also { filter ->
            registerReceiver(screenReceiver, filter)
        }
        // With the mode at AGGRESSIVE, this registers the battery receiver and cancels any job
        // left from before.
        refreshMonitoring()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Intents sent by BatteryCheckJob carry the readings it took. Only MINIMAL mode acts on
        // them, starting the repeat loop when the battery is full and plugged in.
        if (intent?.action == "JOB_BATTERY_CHECK") {
            val level = intent.getIntExtra("battery_level", -1)
            val status = intent.getIntExtra("battery_status", -1)
            val plugged = intent.getIntExtra("battery_plugged", 0)

            val isFullyCharged = status == BatteryManager.BATTERY_STATUS_FULL || level == 100
            val isCharging = plugged != 0

            if (announcementMode == AnnouncementMode.MINIMAL && isFullyCharged && isCharging) {
                startRepeatingAnnouncements()
            }
            // Job-triggered starts are not redelivered; any other start asks the system to restart
            // the service if it is killed.
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any pending restore is removed, so the saved volume is put back here directly.
        synchronized(lock) {
            volumeRestoreTask?.let { mainHandler.removeCallbacks(it) }
            volumeRestoreTask = null
            if (savedVolume >= 0) {
                val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0)
                savedVolume = -1
            }
        }
        stopRepeatingAnnouncements()
        cancelJob()
        screenReceiver?.let {
            // Failures to unregister are ignored so the rest of the teardown still runs.
            try {
                unregisterReceiver(it)
            } catch (e: Exception) {
            }
        }
        screenReceiver = null

        batteryReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: Exception) {
            }
        }
        batteryReceiver = null

        tts?.stop()
        tts?.shutdown()
    }

    fun announce(msg: String) {
        synchronized(lock) {
            if (tts == null || !ttsReady) return
            volumeRestoreTask?.let { mainHandler.removeCallbacks(it) }
            volumeRestoreTask = null

            val savedVolumePercent = loadAnnouncementVolume(this)
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // The stored percent is scaled to the stream maximum and truncated; for example, 50
            // percent of 15 gives 7.
            val targetVolume = (savedVolumePercent / 100f * maxVolume).toInt()
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // The volume is only ever raised, and savedVolume keeps the first original value: a
            // second announce before the restore sees savedVolume >= 0 and leaves it alone.
            if (savedVolume < 0 && currentVolume < targetVolume) {
                savedVolume = currentVolume
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0)
            }

            try {
                val utteranceId = "tts_" + System.currentTimeMillis()
                // QUEUE_FLUSH cuts off any utterance still playing.
                tts?.speak(
                    msg, TextToSpeech.QUEUE_FLUSH, null, utteranceId
                )
                // The earlier restore was removed above, so each announcement pushes the restore
                // back to 5000 ms after the latest one.
                if (savedVolume >= 0) {
                    val task = Runnable { restoreVolume() }
                    volumeRestoreTask = task
                    mainHandler.postDelayed(task, 5000)
                }
            } catch (e: Exception) {
                // If speaking throws, the volume is restored at once.
                restoreVolume()
            }
        }
    }

    /**
     * Only called when batteryReceiver is null, so at most one battery receiver is registered.
     * ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current state as soon as it
     * registers.
     */
    private fun registerBatteryReceiver() {
        batteryReceiver = BatteryChargeReceiver(this)
        IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_BATTERY_CHANGED)
        }.also { filter ->
            registerReceiver(batteryReceiver, filter)
        }
    }

    /**
     * Runs the first announcement at once, then re-posts itself every 10000 ms on the main looper
     * until stopRepeatingAnnouncements removes it; the repeatingActive check keeps it to a single
     * loop.
     */
    fun startRepeatingAnnouncements() {
        synchronized(lock) {
            if (repeatingActive) return
            repeatHandler = Handler(Looper.getMainLooper())
            repeatTask = Runnable {
                val battery = getBatteryPercent()
                announce("Already charged. Battery $battery percent.")
                repeatHandler?.postDelayed(repeatTask!!, 10_000)
            }
            repeatingActive = true
            repeatTask?.run()
        }
    }

    fun stopRepeatingAnnouncements() {
        synchronized(lock) {
            // Removing the pending callback ends the loop, and resetting repeatingActive lets a
            // later call start a new one.
            if (!repeatingActive) return
            repeatTask?.let { repeatHandler?.removeCallbacks(it) }
            repeatHandler = null
            repeatTask = null
            repeatingActive = false
        }
    }

    /**
     * Used both by the delayed task and after a speech failure; the -1 check makes a second call
     * do nothing.
     */
    private fun restoreVolume() {
        synchronized(lock) {
            volumeRestoreTask?.let { mainHandler.removeCallbacks(it) }
            volumeRestoreTask = null
            if (savedVolume >= 0) {
                val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0)
                savedVolume = -1
            }
        }
    }

    private fun cancelJob() {
        try {
            val jobScheduler = getSystemService(JobScheduler::class.java)
            jobScheduler?.cancel(jobId)
        } catch (e: Exception) {
        }
    }

    private fun scheduleBatteryCheckJob() {
        synchronized(lock) {
            try {
                cancelJob()
                // Repeats every 15 minutes, runs only while charging, and is kept across reboots.
                val jobInfo = JobInfo.Builder(jobId, ComponentName(this, BatteryCheckJob::class.java))
                    .setPeriodic(15 * 60_000L)
                    .setRequiresCharging(true)
                    .setPersisted(true)
                    .build()
                getSystemService(JobScheduler::class.java)?.schedule(jobInfo)
            } catch (e: Exception) {
            }
        }
    }

    fun refreshMonitoring() {
        synchronized(lock) {
            try {
                when (announcementMode) {
                    AnnouncementMode.AGGRESSIVE -> {
                        cancelJob()
                        // A receiver already registered stays the only one.
                        if (batteryReceiver == null) registerBatteryReceiver()
                    }
                    // The receiver is dropped, leaving only the 15-minute charging job.
                    AnnouncementMode.MINIMAL -> {
                        batteryReceiver?.let {
                            try {
                                unregisterReceiver(it)
                            } catch (e: Exception) {
                            }
                        }
                        batteryReceiver = null
                        scheduleBatteryCheckJob()
                    }
                    // With no receiver and no job, battery changes are not watched until a
                    // receiver sets the mode again.
                    AnnouncementMode.NONE -> {
                        batteryReceiver?.let {
                            try {
                                unregisterReceiver(it)
                            } catch (e: Exception) {
                            }
                        }
                        batteryReceiver = null
                        cancelJob()
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
