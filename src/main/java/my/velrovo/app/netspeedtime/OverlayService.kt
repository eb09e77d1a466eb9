package my.velrovo.app.netspeedtime

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.TrafficStats
import android.os.BatteryManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.core.app.NotificationCompat

import app.overlay.DoubleTapListener
import app.overlay.OverlayTouchListener
import app.overlay.OverlayUpdateTask

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Foreground service behind the always-on-top overlay: three slots, each showing one metric key,
 * refreshed by OverlayUpdateTask on one handler a kind. Every start carries an "action" extra:
 * show, update, updateSettings or hide.
 */
class OverlayService : Service() {

    companion object {
        /** The running service, or null. */
        var instance: OverlayService? = null
            private set

        private const val channelId = "overlay_channel"
        private const val notificationId = 1001

        fun formatClock(): String = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

        /** Whole Kb below 1 megabit, else Mb with one decimal: 0.5 gives "512 Kb", 2.25 "2.3 Mb". */
        fun formatBytes(megabits: Double): String =
            if (megabits < 1) "${(megabits * 1024).toInt()} Kb" else "${String.format("%.1f", megabits)} Mb"
    }

    var overlayView: View? = null
    var hidden = false

    var timeText = "--:--:--"
    var uploadText = "0 Kb"
    var downloadText = "0 Kb"
    var batteryCurrentText = "--mA"
    var batteryTemperatureText = "--°C"
    var fontSize = 14
    var elapsedSeconds = 0
    var showBackground = true
    private var flashingThresholdMinutes = 1

    /** The metric key of the left, center and right slot. */
    private val metricKeys = arrayOf("network", "uptime", "time")
    private val containerIds = intArrayOf(R.id.left_container, R.id.center_container, R.id.right_container)

    /** Set while the elapsed slots are past the threshold; flashPending is true while they show red. */
    var flashing = false
    var flashingViews: List<View> = emptyList()
    var flashPending = false

    var lastSampleMillis = 0L
    var lastRxBytes = 0L
    var lastTxBytes = 0L

    val batteryCurrentHandler = Handler(Looper.getMainLooper())
    val batteryTemperatureHandler = Handler(Looper.getMainLooper())
    val elapsedHandler = Handler(Looper.getMainLooper())
    val flashHandler = Handler(Looper.getMainLooper())
    val foregroundCheckHandler = Handler(Looper.getMainLooper())
    val timeHandler = Handler(Looper.getMainLooper())
    val networkHandler = Handler(Looper.getMainLooper())
    val uptimeHandler = Handler(Looper.getMainLooper())

    val leftGestureDetector by lazy { GestureDetector(this, DoubleTapListener(this)) }
    val centerGestureDetector by lazy { GestureDetector(this, DoubleTapListener(this)) }
    val rightGestureDetector by lazy { GestureDetector(this, DoubleTapListener(this)) }

    /** Plugged in, from the sticky battery intent. */
    val isCharging: Boolean
        get() = (registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0

    /** This app's own process is the one in front. */
    fun isAppInForeground(): Boolean {
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        return activityManager.runningAppProcesses.orEmpty().any {
            it.processName == packageName &&
                it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }

    fun isMetricKey(key: String): Boolean = key in metricKeys

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.getStringExtra("action")) {
            "show" -> show(intent)
            "update" -> {
                // The network task sends only time, upload and download; the rest keep their values.
                updateOverlay(
                    intent.getStringExtra("time") ?: timeText,
                    intent.getStringExtra("upload") ?: uploadText,
                    intent.getStringExtra("download") ?: downloadText,
                    intent.getIntExtra("fontSize", fontSize),
                    intent.getIntExtra("elapsedSeconds", elapsedSeconds),
                )
            }
            "updateSettings" -> {
                listOf("leftText", "centerText", "rightText").forEachIndexed { slot, name ->
                    intent.getStringExtra(name)?.let { metricKeys[slot] = it }
                }
                updateOverlay(timeText, uploadText, downloadText, fontSize, elapsedSeconds)
            }
            "hide" -> {
                removeOverlay()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private fun show(intent: Intent) {
        showBackground = intent.getBooleanExtra("showBackground", true)
        metricKeys[0] = intent.getStringExtra("leftText") ?: "network"
        metricKeys[1] = intent.getStringExtra("centerText") ?: "uptime"
        metricKeys[2] = intent.getStringExtra("rightText") ?: "time"
        batteryTemperatureText = intent.getStringExtra("batteryTemperature") ?: "--°C"
        flashingThresholdMinutes = intent.getIntExtra("flashingThresholdMinutes", 1)

        val channel = NotificationChannel(channelId, "Overlay Service", NotificationManager.IMPORTANCE_MIN)
            .apply { setSound(null, null) }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Overlay")
            .setContentText("Showing network speed and time")
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .setOngoing(true)
            .setGroup("netspeedtime_services")
            .build()
        startForeground(notificationId, notification)

        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = if (intent.getStringExtra("placement") == "Bottom") Gravity.BOTTOM else Gravity.TOP
            y = (intent.getIntExtra("edgePadding", 5) * resources.displayMetrics.density).toInt()
        }
        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val view = overlayView
        if (view != null) {
            windowManager.updateViewLayout(view, params)
        } else {
            val newView = LayoutInflater.from(this).inflate(R.layout.overlay_layout, null)
            windowManager.addView(newView, params)
            overlayView = newView
            lastRxBytes = TrafficStats.getTotalRxBytes()
            lastTxBytes = TrafficStats.getTotalTxBytes()
            lastSampleMillis = System.currentTimeMillis()
            val tasks = listOf(
                0 to batteryCurrentHandler, 1 to batteryTemperatureHandler, 2 to elapsedHandler, 3 to flashHandler,
                5 to timeHandler, 6 to networkHandler, 7 to uptimeHandler,
            )
            for ((kind, handler) in tasks) {
                handler.postDelayed(OverlayUpdateTask(this, kind), if (kind == 2) 1000L else if (kind == 6) 2000L else 0L)
            }
        }
        containerIds.forEachIndexed { slot, id ->
            val container = overlayView!!.findViewById<View>(id)
            setBackground(container)
            container.setOnTouchListener(OverlayTouchListener(this, slot))
        }
        updateOverlay(
            intent.getStringExtra("time") ?: "--:--:--",
            intent.getStringExtra("upload") ?: "0 Kb",
            intent.getStringExtra("download") ?: "0 Kb",
            intent.getIntExtra("fontSize", 14),
            intent.getIntExtra("elapsedSeconds", 0),
        )
    }

    /** Stores the values and shows each slot's metric at fontSize sp. */
    fun updateOverlay(time: String, upload: String, download: String, fontSize: Int, elapsedSeconds: Int) {
        timeText = time
        uploadText = upload
        downloadText = download
        this.fontSize = fontSize
        this.elapsedSeconds = elapsedSeconds
        val view = overlayView ?: return
        val containers = containerIds.map { view.findViewById<ViewGroup>(it) }
        containers.forEachIndexed { slot, container ->
            val text = container.getChildAt(0) as TextView
            text.text = metricText(metricKeys[slot])
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.toFloat())
        }
        val elapsedViews = containers.filterIndexed { slot, _ -> metricKeys[slot] == "elapsed" }
        val nowFlashing = elapsedViews.isNotEmpty() && elapsedSeconds >= flashingThresholdMinutes * 60
        // Red left behind by the flash task goes when flashing stops or moves to other slots.
        if (flashPending && (!nowFlashing || elapsedViews != flashingViews)) {
            containers.forEach { setBackground(it) }
            flashPending = false
        }
        flashing = nowFlashing
        flashingViews = elapsedViews
    }

    private fun metricText(key: String): String = when (key) {
        "network" -> "↑$uploadText ↓$downloadText"
        "time" -> timeText
        "uptime" -> {
            val minutes = SystemClock.elapsedRealtime() / 60_000
            "${minutes / 60}h ${String.format("%02d", minutes % 60)}m"
        }
        "elapsed" -> String.format("%02d:%02d:%02d", elapsedSeconds / 3600, elapsedSeconds / 60 % 60, elapsedSeconds % 60)
        "battery_current" -> batteryCurrentText
        "battery_temperature" -> batteryTemperatureText
        else -> ""
    }

    /** The slot's own background: its rounded shape, or transparent without a background. */
    fun setBackground(container: View) {
        if (!showBackground) {
            container.setBackgroundColor(Color.TRANSPARENT)
            return
        }
        container.setBackgroundResource(
            when (container.id) {
                R.id.left_container -> R.drawable.rounded_corners_right
                R.id.center_container -> R.drawable.rounded_corners_all
                else -> R.drawable.rounded_corners_left
            }
        )
    }

    private fun removeOverlay() {
        listOf(
            batteryCurrentHandler, batteryTemperatureHandler, elapsedHandler, flashHandler,
            foregroundCheckHandler, timeHandler, networkHandler, uptimeHandler,
        ).forEach { it.removeCallbacksAndMessages(null) }
        overlayView?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        overlayView = null
        hidden = false
        flashing = false
        flashingViews = emptyList()
        flashPending = false
    }

    override fun onDestroy() {
        removeOverlay()
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
