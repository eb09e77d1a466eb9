/*
 * Checks the floating overlay through the same channel calls the Dart side makes, reading the
 * window's left, center and right containers and the TextView each holds first. Time-driven
 * behaviour, such as the once-a-second ticks, the flashing and the hide timeout, advances by
 * idling the main looper for fake time. The network rate instead needs lastSampleMillis back-dated
 * on the real clock. Each test gets a fresh activity and ServiceHost, and stopServices destroys
 * what it started.
 */
package my.velrovo.app.netspeedtime

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrafficStats
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val host = ServiceHost(activity.application)
    /**
     * Read on every use, since hideOverlay clears instance; throws while no overlay service
     * exists.
     */
    private val service get() = OverlayService.instance!!

    @After
    fun stopServices() = host.destroyAll()

    private fun call(method: String, arguments: Map<String, Any?>? = null) = host.call(activity, method, arguments)

    private fun slots() = listOf(R.id.left_container, R.id.center_container, R.id.right_container)
        .map { service.overlayView!!.findViewById<ViewGroup>(it) }

    /**
     * Each slot's text is its first child, which must be a TextView.
     */
    private fun texts() = slots().map { (it.getChildAt(0) as TextView).text.toString() }

    /**
     * Only works while the background is a GradientDrawable; with showBackground false it is a
     * ColorDrawable and this cast throws.
     */
    private fun color(view: View) = (view.background as GradientDrawable).color!!.defaultColor

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Replaces the running process list with this package alone, marked foreground or cached.
     */
    private fun setForeground(inFront: Boolean) {
        val process = ActivityManager.RunningAppProcessInfo(activity.packageName, 1, null).apply {
            importance = if (inFront) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    }

    @Test
    fun showOverlayShowsTheSlotsWithTheirSettings() {
        assertEquals(false, call("isOverlayVisible"))
        assertEquals("Overlay shown", call("showOverlay"))
        assertEquals(true, call("isOverlayVisible"))
        // No traffic yet, so both directions format as 0 Kb.
        assertEquals("↑0 Kb ↓0 Kb", texts()[0])
        assertTrue(texts()[1], texts()[1].matches(Regex("\\d+h \\d\\dm")))
        assertTrue(texts()[2], texts()[2].matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        val params = service.overlayView!!.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        assertTrue(params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE != 0)
        assertEquals(Gravity.TOP, params.gravity)
        assertEquals(0xB3000000.toInt(), color(slots()[0]))
        assertTrue(shadowOf(service).lastForegroundNotification != null)

        // A second showOverlay reconfigures the shown window. Edge padding 10 dp becomes y in
        // pixels by density (20 at density 2), font size 20 sp is scaled by scaledDensity, and no
        // background leaves a transparent ColorDrawable.
        call(
            "showOverlay",
            mapOf(
                "fontSize" to 20, "placement" to "Bottom", "edgePadding" to 10, "showBackground" to false,
                "leftText" to "battery_temperature", "batteryTemperature" to "30.0°C",
            ),
        )
        val moved = service.overlayView!!.layoutParams as WindowManager.LayoutParams
        assertEquals(Gravity.BOTTOM, moved.gravity)
        assertEquals((10 * activity.resources.displayMetrics.density).toInt(), moved.y)
        assertEquals("30.0°C", texts()[0])
        val text = slots()[0].getChildAt(0) as TextView
        assertEquals(20 * activity.resources.displayMetrics.scaledDensity, text.textSize, 0.01f)
        assertEquals(0, (slots()[0].background as ColorDrawable).color)
    }

    @Test
    fun updatesChangeTheTextsAndKeepWhatTheyDoNotCarry() {
        call("showOverlay", mapOf("centerText" to "elapsed"))
        // elapsedSeconds 3661 is 1 h, 1 min and 1 s, shown in the center slot as 01:01:01.
        call("updateOverlay", mapOf("time" to "10:00:00", "upload" to "2.0 Mb", "download" to "512 Kb", "fontSize" to 12, "elapsedSeconds" to 3661))
        assertEquals(listOf("↑2.0 Mb ↓512 Kb", "01:01:01", "10:00:00"), texts())

        // The network task's update carries no font size or elapsed time.
        host.start(Intent(activity, OverlayService::class.java).putExtra("action", "update").putExtra("upload", "1 Kb"))
        // Only upload changed; download, elapsed and time keep their last values.
        assertEquals(listOf("↑1 Kb ↓512 Kb", "01:01:01", "10:00:00"), texts())
        assertEquals(12, service.fontSize)

        call("updateSettings", mapOf("centerText" to "network"))
        // With the center set to network, left and center both show the rate.
        assertEquals(listOf("↑1 Kb ↓512 Kb", "↑1 Kb ↓512 Kb", "10:00:00"), texts())
        assertTrue(service.isMetricKey("time"))
        assertFalse(service.isMetricKey("elapsed"))
    }

    @Test
    fun hideOverlayRemovesTheWindowAndStopsTheService() {
        call("showOverlay")
        val view = service.overlayView!!
        assertTrue(view.isAttachedToWindow)
        call("hideOverlay")
        assertFalse(view.isAttachedToWindow)
        assertNull(OverlayService.instance)
        assertNull(host.service(OverlayService::class.java))
        assertEquals(false, call("isOverlayVisible"))
        // Hiding leaves nothing scheduled on the main looper, so no periodic task outlives the
        // service.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun periodicTasksRefreshTheMetrics() {
        activity.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315),
        )
        val batteryManager = activity.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // CURRENT_NOW is in microamperes; -1,500,000 is shown as 1500mA, without the sign.
        shadowOf(batteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -1_500_000)
        ShadowTrafficStats.setTotalRxBytes(0)
        ShadowTrafficStats.setTotalTxBytes(0)
        call("showOverlay", mapOf("centerText" to "battery_current", "rightText" to "battery_temperature"))
        assertEquals(listOf("↑0 Kb ↓0 Kb", "1500mA", "31.5°C"), texts())

        // Traced with a 2 s interval: 600,000 received bytes are 2,400,000 bits per second, which
        // is 2.29 after dividing by 1,048,576 and is shown as ↓2.3 Mb. The 300,000 sent bytes
        // likewise give ↑1.1 Mb.
        ShadowTrafficStats.setTotalRxBytes(600_000)
        ShadowTrafficStats.setTotalTxBytes(300_000)
        // The network task measures its interval in wall-clock time.
        service.lastSampleMillis = System.currentTimeMillis() - 2000
        idleFor(2000)
        assertEquals("↑1.1 Mb ↓2.3 Mb", texts()[0])

        call("updateSettings", mapOf("leftText" to "elapsed", "centerText" to "time"))
        val elapsed = service.elapsedSeconds
        // Three seconds of fake time must add at least two ticks.
        idleFor(3000)
        assertTrue(service.elapsedSeconds > elapsed + 1)
        assertEquals(String.format("00:00:%02d", service.elapsedSeconds), texts()[0])
        assertEquals(service.timeText, texts()[1])
    }

    @Test
    fun elapsedSlotFlashesRedFromTheThreshold() {
        // Starting at 58 s with a 1-minute threshold: one tick gives 59 and no flashing, and the
        // next reaches 60, the threshold itself, where flashing starts.
        call("showOverlay", mapOf("rightText" to "elapsed", "elapsedSeconds" to 58, "flashingThresholdMinutes" to 1))
        idleFor(1000)
        assertEquals(59, service.elapsedSeconds)
        assertFalse(service.flashing)
        idleFor(1000)
        assertTrue(service.flashing)
        val right = slots()[2]
        assertEquals(listOf(right), service.flashingViews)
        // Sampling half a second apart catches both phases, so the two colors are expected to be
        // the flash color and the normal one, in either order.
        idleFor(500)
        val first = color(right)
        idleFor(500)
        assertEquals(setOf(0xE6D32F2F.toInt(), 0xB3000000.toInt()), setOf(first, color(right)))
        assertEquals(0xB3000000.toInt(), color(slots()[0]))

        // Dropping back under the threshold leaves no red behind.
        if (!service.flashPending) idleFor(500)
        call("updateOverlay", mapOf("elapsedSeconds" to 0))
        assertFalse(service.flashing)
        assertEquals(0xB3000000.toInt(), color(right))
    }

    @Test
    fun doubleTapWhileInFrontHidesUntilTheAppLeaves() {
        setForeground(true)
        call("showOverlay")
        val left = slots()[0]
        val start = SystemClock.uptimeMillis()
        // Two down/up pairs 150 ms apart at one spot make a double tap; the times are offsets from
        // one start, so the gaps are exact.
        for ((offset, action) in listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP)) {
            left.dispatchTouchEvent(MotionEvent.obtain(start, start + offset, action, 5f, 5f, 0))
        }
        assertEquals(View.GONE, service.overlayView!!.visibility)
        assertTrue(service.hidden)

        // Still hidden after a minute because the app is still in front.
        idleFor(60_000)
        assertEquals(View.GONE, service.overlayView!!.visibility)
        setForeground(false)
        // Once the app is cached, the next minute of fake time shows the overlay again.
        idleFor(60_000)
        assertEquals(View.VISIBLE, service.overlayView!!.visibility)
        assertFalse(service.hidden)
    }

    @Test
    fun formatBytesShowsKbBelowOneMegabit() {
        assertEquals("0 Kb", OverlayService.formatBytes(0.0))
        assertEquals("512 Kb", OverlayService.formatBytes(0.5))
        assertEquals("1.0 Mb", OverlayService.formatBytes(1.0))
        assertEquals("10.5 Mb", OverlayService.formatBytes(10.46))
    }
}
