/*
 * Answers calls from the Flutter side and engine callbacks through one target object, which each
 * callback casts to the type it needs: a key-event callback, MainActivity, or an array of classes.
 * onMethodCall switches on the method name. Overlay methods never touch views here; they build an
 * Intent for OverlayService whose "action" extra names the request, plus the values to show. Other
 * branches read battery temperature, check or open usage access, report visibility from
 * OverlayService.instance, and save battery announcer settings before starting or stopping
 * BatteryAnnouncerService.
 */
package app.overlay

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Process
import android.provider.Settings
import android.view.View
import io.flutter.embedding.android.KeyboardManager
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.util.ViewUtils
import my.velrovo.app.netspeedtime.BatteryAnnouncerService
import my.velrovo.app.netspeedtime.MainActivity
import my.velrovo.app.netspeedtime.OverlayService

/**
 * One handler serves three interfaces, so target must match whichever callback is used; a wrong
 * type fails with ClassCastException at the cast.
 */
class OverlayChannelHandler(val target: Any?) :
    KeyEventChannel.EventResponseHandler,
    ViewUtils.ViewVisitor,
    MethodChannel.MethodCallHandler {

    override fun onFrameworkResponse(handled: Boolean) {
        (target as KeyboardManager.Responder.OnKeyEventHandledCallback).onKeyEventHandled(handled)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The cast comes before the method name is checked, so every call, even an unknown one,
        // needs target to be a MainActivity.
        val activity = target as MainActivity
        when (call.method) {
            "getBatteryTemperature" -> {
                // Get real battery temperature using Android's BatteryManager
                try {
                    // Registering a null receiver for the sticky battery-changed broadcast returns
                    // the last such Intent without subscribing; a null Intent falls through to -1.
                    val batteryIntent = activity.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                    val temperature = batteryIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
                    println("Battery temperature raw value: $temperature")
                    
                    // -1 is the default passed to getIntExtra and serves as the missing marker; a
                    // missing reading is a success with null, not an error.
                    if (temperature != -1) {
                        // The extra is in tenths of a degree Celsius, so 357 becomes 35.7.
                        val tempCelsius = temperature / 10.0
                        println("Battery temperature converted: ${tempCelsius}°C")
                        result.success(tempCelsius)
                    } else {
                        println("Battery temperature not available (returned -1)")
                        result.success(null)
                    }
                } catch (e: Exception) {
                    println("Failed to get battery temperature: ${e.message}")
                    result.error("BATTERY_ERROR", "Failed to get battery temperature", e.message)
                }
            }
            "checkUsageStatsPermission" -> {
                val appOps = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                // checkOpNoThrow returns a mode instead of throwing; only MODE_ALLOWED counts as
                // granted, so MODE_DEFAULT or MODE_IGNORED report false.
                val mode = appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(),
                    activity.packageName
                )
                result.success(mode == AppOpsManager.MODE_ALLOWED)
            }
            "requestUsageStatsPermission" -> {
                try {
                    // Opens the system usage-access screen, with the data URI naming this app's
                    // package.
                    val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                    intent.data = Uri.parse("package:" + activity.packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    println("Usage stats permission request intent started successfully")
                } catch (e: Exception) {
                    println("Failed to start usage stats permission request: ${e.message}")
                    e.printStackTrace()
                }
                // Replies success whether or not the screen opened; the caller learns the outcome
                // only by calling checkUsageStatsPermission later.
                result.success(null)
            }
            "showOverlay" -> {
                println("MainActivity: showOverlay called")
                // Each missing argument gets a fixed default, so a bare showOverlay call still
                // shows --:--:-- and uses font size 14.
                val timeText = call.argument<String>("time") ?: "--:--:--"
                val uploadSpeed = call.argument<String>("upload") ?: "0 Kb"
                val downloadSpeed = call.argument<String>("download") ?: "0 Kb"
                val fontSize = call.argument<Int>("fontSize") ?: 14
                val edgePadding = call.argument<Int>("edgePadding") ?: 5
                val placement = call.argument<String>("placement") ?: "Top"
                val showBackground = call.argument<Boolean>("showBackground") ?: true
                val leftText = call.argument<String>("leftText") ?: "network"
                val centerText = call.argument<String>("centerText") ?: "uptime"
                val rightText = call.argument<String>("rightText") ?: "time"
                val batteryTemperature = call.argument<String>("batteryTemperature") ?: "--°C"
                val elapsedSeconds = call.argument<Int>("elapsedSeconds") ?: 0
                val flashingThresholdMinutes = call.argument<Int>("flashingThresholdMinutes") ?: 1

                // OverlayService gets every display value through this Intent's extras; action
                // "show" sets it apart from the update, settings and hide Intents sent to the same
                // service.
                val intent = Intent(activity, OverlayService::class.java).apply {
                    putExtra("time", timeText)
                    putExtra("upload", uploadSpeed)
                    putExtra("download", downloadSpeed)
                    putExtra("fontSize", fontSize)
                    putExtra("edgePadding", edgePadding)
                    putExtra("placement", placement)
                    putExtra("showBackground", showBackground)
                    putExtra("leftText", leftText)
                    putExtra("centerText", centerText)
                    putExtra("rightText", rightText)
                    putExtra("batteryTemperature", batteryTemperature)
                    putExtra("elapsedSeconds", elapsedSeconds)
                    putExtra("flashingThresholdMinutes", flashingThresholdMinutes)
                    putExtra("action", "show")
                }

                // startService can throw, for example when the app may not start a background
                // service; that becomes a SERVICE_ERROR reply.
                try {
                    activity.startService(intent)
                    println("MainActivity: OverlayService started successfully")
                    result.success("Overlay shown")
                } catch (e: Exception) {
                    println("MainActivity: Failed to start OverlayService: ${e.message}")
                    e.printStackTrace()
                    result.error("SERVICE_ERROR", "Failed to start overlay service", e.message)
                }
            }
            "updateOverlay" -> {
                // Update Intents carry only text, font size and elapsed time; placement, padding,
                // background and slot settings are not included.
                val timeText = call.argument<String>("time") ?: "--:--:--"
                val uploadSpeed = call.argument<String>("upload") ?: "0 Kb"
                val downloadSpeed = call.argument<String>("download") ?: "0 Kb"
                val fontSize = call.argument<Int>("fontSize") ?: 14
                val elapsedSeconds = call.argument<Int>("elapsedSeconds") ?: 0

                val intent = Intent(activity, OverlayService::class.java).apply {
                    putExtra("time", timeText)
                    putExtra("upload", uploadSpeed)
                    putExtra("download", downloadSpeed)
                    putExtra("fontSize", fontSize)
                    putExtra("elapsedSeconds", elapsedSeconds)
                    putExtra("action", "update")
                }

                // No try here, unlike showOverlay, so a failure propagates out of onMethodCall
                // instead of becoming result.error.
                activity.startService(intent)
                result.success(null)
            }
            "updateSettings" -> {
                // No defaults: missing arguments stay null and are put as null String extras,
                // unlike showOverlay, which substitutes network, uptime and time.
                val leftText = call.argument<String>("leftText")
                val centerText = call.argument<String>("centerText")
                val rightText = call.argument<String>("rightText")

                println("MainActivity: updateSettings called with leftText=$leftText, centerText=$centerText, rightText=$rightText")

                // Forward the settings change to the overlay service
                val intent = Intent(activity, OverlayService::class.java).apply {
                    putExtra("action", "updateSettings")
                    putExtra("leftText", leftText)
                    putExtra("centerText", centerText)
                    putExtra("rightText", rightText)
                }
                activity.startService(intent)
                result.success(null)
            }
            "hideOverlay" -> {
                // Only the action extra is sent; startService creates the service first if it is
                // not running.
                val intent = Intent(activity, OverlayService::class.java).apply {
                    putExtra("action", "hide")
                }
                activity.startService(intent)
                result.success(null)
            }
            "isOverlayVisible" -> {
                // Check if overlay service is running and has a visible overlay view
                val overlayService = OverlayService.instance
                // Visible means the service exists, holds a view and that view is attached to a
                // window; a view created but not yet attached, or already removed, counts as
                // hidden.
                val isVisible = overlayService != null && overlayService.overlayView != null && 
                              overlayService.overlayView?.isAttachedToWindow == true
                result.success(isVisible)
            }
            "updateBatteryAnnouncerStatus" -> {
                // Handle battery announcer status updates
                val enabled = call.argument<Boolean>("enabled") ?: false
                val healthEnabled = call.argument<Boolean>("healthEnabled") ?: false
                val volume = call.argument<Int>("volume")
                
                try {
                    // Volume arrives as an Int and is stored as a float, so 1 becomes 1.0; a
                    // missing volume becomes 0.1.
                    val deviceVolume = volume?.toFloat() ?: 0.1f

                    // Save the announcer settings
                    activity.getSharedPreferences("battery_announcer", Context.MODE_PRIVATE).edit()
                        .putBoolean("battery_announcer_enabled", enabled)
                        .apply()
                    // Each setting goes through its own editor and apply, so the three writes are
                    // queued separately rather than as one commit.
                    activity.getSharedPreferences("battery_announcer", Context.MODE_PRIVATE).edit()
                        .putBoolean("battery_health_enabled", healthEnabled)
                        .apply()
                    activity.getSharedPreferences("battery_announcer", Context.MODE_PRIVATE).edit()
                        .putFloat("announcement_volume", deviceVolume)
                        .apply()

                    // Start or stop the service based on enabled state
                    if (enabled) {
                        // Settings are applied before the start or stop; stopService does nothing
                        // if the service was not running.
                        val intent = Intent(activity, BatteryAnnouncerService::class.java)
                        activity.startService(intent)
                    } else {
                        // Stop the service when disabled
                        val intent = Intent(activity, BatteryAnnouncerService::class.java)
                        activity.stopService(intent)
                    }
                    
                    println("Battery announcer status updated: enabled=$enabled, health=$healthEnabled, volume=$deviceVolume")
                    result.success(null)
                } catch (e: Exception) {
                    println("Failed to update battery announcer status: ${e.message}")
                    result.error("BATTERY_ANNOUNCER_ERROR", "Failed to update battery announcer status", e.message)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Used when this handler acts as a ViewVisitor: casts target to an array of classes and
     * returns ViewUtils.b for it and the visited view.
     */
    override fun run(view: View): Boolean = ViewUtils.b(target as Array<Class<*>>, view)
}
