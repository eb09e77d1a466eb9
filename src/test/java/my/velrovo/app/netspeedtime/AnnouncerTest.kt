/*
 * Exercises the battery announcer under Robolectric. Commands go through MainActivity's method
 * channel via ServiceHost, battery state arrives as sticky ACTION_BATTERY_CHANGED intents, and
 * speech is read back from the last TextToSpeech shadow. JUnit makes a new instance per test, so
 * each test has its own activity, application and ServiceHost, and stopServices destroys what that
 * test started. Tests that need the service call startAnnouncer first, and tests that feed several
 * battery updates zero lastBatteryUpdate before each one.
 */
package my.velrovo.app.netspeedtime

import android.app.AppOpsManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.speech.tts.TextToSpeech
import announcer.AnnouncementMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AnnouncerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = activity.application
    /**
     * Owns the services started during this test; the channel calls below return only after
     * ServiceHost has delivered their starts and stops and idled the main looper.
     */
    private val host = ServiceHost(app)
    private val jobs = app.getSystemService(JobScheduler::class.java)

    @After
    fun stopServices() = host.destroyAll()

    private fun call(method: String, arguments: Map<String, Any?>? = null) = host.call(activity, method, arguments)

    /**
     * Replaces the sticky battery intent. Scale is fixed at 100 so level reads as a percent, and
     * temperature is in tenths of a degree, so 315 reaches the channel as 31.5.
     */
    private fun battery(level: Int, plugged: Int, status: Int, health: Int = BatteryManager.BATTERY_HEALTH_GOOD) {
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, health).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315),
        )
        idle()
    }

    private fun send(action: String) {
        app.sendBroadcast(Intent(action))
        idle()
    }

    /**
     * With millis 0 only work already due runs; a larger value advances the fake clock so that
     * delayed tasks, like the volume restore or the repeat, can fire.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Enables the announcer with health warnings at volume 50; the !! fails the test if the call
     * left no BatteryAnnouncerService running.
     */
    private fun startAnnouncer(): BatteryAnnouncerService {
        call("updateBatteryAnnouncerStatus", mapOf("enabled" to true, "healthEnabled" to true, "volume" to 50))
        // Robolectric's TextToSpeech shadow never calls the init listener itself, so success is
        // reported by hand.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        return host.service(BatteryAnnouncerService::class.java)!!
    }

    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    private fun batteryReceivers() = shadowOf(app).registeredReceivers.count { it.broadcastReceiver is BatteryChargeReceiver }

    /**
     * Calls onStartJob as the system would, with parameters carrying only the job id, and requires
     * true. It then polls the real clock for jobFinished and fails after 5 s; the main looper is
     * not idled meanwhile, so the job must finish without it.
     */
    private fun runJob(job: JobService, id: Int) {
        assertTrue(job.onStartJob(JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null)))
        val end = System.currentTimeMillis() + 5000
        while (!shadowOf(job).isJobFinished) {
            assertTrue("job did not finish", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    @Test
    fun channelSavesTheSettingsAndStartsOrStopsTheAnnouncer() {
        startAnnouncer()
        val prefs = app.getSharedPreferences("battery_announcer", Context.MODE_PRIVATE)
        assertEquals(true, prefs.getBoolean("battery_announcer_enabled", false))
        assertEquals(true, prefs.getBoolean("battery_health_enabled", false))
        assertEquals(50f, prefs.getFloat("announcement_volume", 0f))
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is ScreenStateReceiver })

        // Disabling sends only enabled; the test expects the service gone and the stored volume
        // rewritten to 0.1 instead of the earlier 50.
        call("updateBatteryAnnouncerStatus", mapOf("enabled" to false))
        assertNull(host.service(BatteryAnnouncerService::class.java))
        assertEquals(0.1f, prefs.getFloat("announcement_volume", 0f))
    }

    @Test
    fun channelAnswersBatteryTemperatureAndUsageAccess() {
        // No battery intent is sticky yet, so there is no temperature and the reply is null.
        assertNull(call("getBatteryTemperature"))
        battery(50, 0, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertEquals(31.5, call("getBatteryTemperature"))

        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
        assertEquals(false, call("checkUsageStatsPermission"))
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        assertEquals(true, call("checkUsageStatsPermission"))

        call("requestUsageStatsPermission")
        // The settings intent is taken from the shadow's queue of started activities rather than
        // launched; its data is a package: URI naming this app.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
    }

    @Test
    fun speaksPowerChangesAndRestoresTheVolume() {
        battery(80, 0, BatteryManager.BATTERY_STATUS_DISCHARGING)
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        // Volume 50 is expected to give half the stream maximum with integer division; a maximum
        // of 15 would give 7.
        val target = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2
        startAnnouncer()

        send(Intent.ACTION_POWER_CONNECTED)
        assertEquals(listOf("Charging started."), spoken())
        assertEquals(1, batteryReceivers())
        assertEquals(target, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        idle(5000)
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        send(Intent.ACTION_POWER_DISCONNECTED)
        assertEquals(listOf("Charging started.", "Battery 80 percent."), spoken())
        assertEquals(0, batteryReceivers())
    }

    @Test
    fun fullChargeIsSpokenThenRepeatedEveryTenSeconds() {
        battery(90, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING)
        val service = startAnnouncer()
        val already = "Already charged. Battery 100 percent."

        service.lastBatteryUpdate = 0L
        battery(100, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_FULL)
        assertEquals(listOf("Fully charged!", already), spoken())
        service.lastBatteryUpdate = 0L // past the 2 s throttle, still inside the 10 s cooldown
        battery(100, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_FULL)
        assertEquals(2, spoken().size)
        idle(10_000)
        assertEquals(listOf("Fully charged!", already, already), spoken())

        send(Intent.ACTION_POWER_DISCONNECTED)
        // Unplugging ends the repeats: 30 s later the only addition is the disconnect
        // announcement.
        idle(30_000)
        assertEquals(listOf("Fully charged!", already, already, "Battery 100 percent."), spoken())
    }

    @Test
    fun warnsOnceAtEachThresholdAndOnHealthChanges() {
        battery(50, 0, BatteryManager.BATTERY_STATUS_DISCHARGING)
        val service = startAnnouncer()
        fun level(percent: Int, health: Int = BatteryManager.BATTERY_HEALTH_GOOD) {
            service.lastBatteryUpdate = 0L
            battery(percent, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, health)
        }
        // Traced against the expected list: 21 is silent, 19 gives the first warning, and 18 stays
        // silent because that threshold already warned. 9 gives the critical warning, overheating
        // is spoken as a health change with no second critical warning, and good health again is
        // spoken once more.
        level(21)
        level(19)
        level(18)
        level(9)
        level(9, BatteryManager.BATTERY_HEALTH_OVERHEAT)
        level(9)
        assertEquals(
            listOf(
                "Battery warning: Battery 19 percent.",
                "Critical battery warning: Battery 9 percent.",
                "Warning: Battery is overheating. Please stop using the device and allow it to cool down.",
                "Battery health has returned to normal.",
            ),
            spoken(),
        )
    }

    @Test
    fun screenStateSelectsTheMonitoringMode() {
        battery(50, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING)
        val service = startAnnouncer()
        assertEquals(1, batteryReceivers())

        // Screen off while charging: MINIMAL mode drops the receiver and leaves job 1003 pending
        // with a charging requirement instead.
        send(Intent.ACTION_SCREEN_OFF)
        assertEquals(AnnouncementMode.MINIMAL, service.announcementMode)
        assertEquals(0, batteryReceivers())
        assertTrue(jobs.getPendingJob(1003)!!.isRequireCharging)

        send(Intent.ACTION_SCREEN_ON)
        assertEquals(AnnouncementMode.AGGRESSIVE, service.announcementMode)
        assertEquals(1, batteryReceivers())
        assertNull(jobs.getPendingJob(1003))

        // Power is unplugged before the screen goes off, so the service picks NONE and keeps
        // neither receiver nor job.
        battery(50, 0, BatteryManager.BATTERY_STATUS_DISCHARGING)
        send(Intent.ACTION_SCREEN_OFF)
        assertEquals(AnnouncementMode.NONE, service.announcementMode)
        assertEquals(0, batteryReceivers())
        assertNull(jobs.getPendingJob(1003))
    }

    @Test
    fun batteryCheckJobStartsTheRepeatsInMinimalMode() {
        battery(90, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING)
        startAnnouncer()
        send(Intent.ACTION_SCREEN_OFF)
        // No receiver is registered in MINIMAL mode, so the full charge goes unspoken until the
        // job runs.
        battery(100, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_FULL)
        assertEquals(emptyList<String>(), spoken())

        // The job is created directly and run with the id 1003 that screen-off scheduled.
        runJob(Robolectric.buildService(BatteryCheckJob::class.java).create().get(), 1003)
        // Delivers any service start or stop the job caused and idles the looper, after which the
        // announcement is expected.
        host.run()
        assertEquals(listOf("Already charged. Battery 100 percent."), spoken())
    }

    @Test
    fun bootStartsTheSavedOverlayAndTheAnnouncer() {
        // The boot broadcast is expected to schedule job 1004 for BootJobService; the services
        // start when that job runs.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(BootJobService::class.java.name, jobs.getPendingJob(1004)!!.service.className)

        // Values of mixed types, read as the asserts below show: Long 18 as font size 18, string
        // "12" as 12, string "false" as false, unparsable "soon" as 1, and Int 3 as leftText
        // network.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.autoStartEnabled", true)
            .putLong("flutter.fontSize", 18L)
            .putString("flutter.edgePadding", "12")
            .putString("flutter.placement", "Bottom")
            .putString("flutter.showBackground", "false")
            .putString("flutter.flashingThresholdMinutes", "soon")
            .putInt("flutter.leftText", 3)
            .commit()
        app.getSharedPreferences("battery_announcer", Context.MODE_PRIVATE).edit()
            .putBoolean("battery_announcer_enabled", true).commit()
        runJob(Robolectric.buildService(BootJobService::class.java).create().get(), 1004)

        // The job starts the overlay first and the announcer second, and nextStartedService takes
        // them from the queue in that order.
        val overlay = shadowOf(app).nextStartedService
        assertEquals("show", overlay.getStringExtra("action"))
        assertEquals(18, overlay.getIntExtra("fontSize", 0))
        assertEquals(12, overlay.getIntExtra("edgePadding", 0))
        assertEquals("Bottom", overlay.getStringExtra("placement"))
        assertEquals(false, overlay.getBooleanExtra("showBackground", true))
        assertEquals(1, overlay.getIntExtra("flashingThresholdMinutes", 0))
        assertEquals("network", overlay.getStringExtra("leftText"))
        val announcer = shadowOf(app).nextStartedService
        assertEquals(BatteryAnnouncerService::class.java.name, announcer.component!!.className)
        // runJob bypasses ServiceHost, so the queued overlay intent is started by hand to check
        // that its window is attached.
        host.start(overlay)
        assertTrue(OverlayService.instance!!.overlayView!!.isAttachedToWindow)

        // autoStartEnabled now holds the string "false", and the second run starts neither
        // service, although the announcer is still enabled.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.autoStartEnabled", "false").commit()
        runJob(Robolectric.buildService(BootJobService::class.java).create().get(), 1004)
        assertNull(shadowOf(app).nextStartedService)

        // No volume was ever stored: the announcer raises music to half of its maximum.
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        host.start(announcer)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        send(Intent.ACTION_POWER_CONNECTED)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
