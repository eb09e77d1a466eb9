/*
 * Refreshes one overlay value per run and reposts itself, so each instance becomes a
 * self-sustaining loop on the handler that belongs to its kind. Kind 0 reads battery current, 1
 * battery temperature, 2 counts elapsed seconds, 3 toggles red flashing, 4 restores an overlay
 * hidden by a double tap, 5 updates the clock, 6 samples network throughput, and any other value
 * redraws for uptime. Results go into shared fields on the service. Except for the network
 * fallback, the overlay is redrawn only when it exists and the matching metric key is selected.
 * Kind 4 stops rescheduling once the app leaves the foreground.
 */
package app.overlay

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.TrafficStats
import android.os.BatteryManager
import android.view.View
import my.velrovo.app.netspeedtime.OverlayService
import my.velrovo.app.netspeedtime.R

// Periodic overlay job; `kind` selects which value is refreshed and which handler reschedules it.
class OverlayUpdateTask(
    val service: OverlayService,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val manager = service.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                // Current is read in microamps; its sign is dropped next and set again below from
                // the charging flag.
                val currentMicroAmp = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
                var milliAmp = Math.abs(currentMicroAmp)
                // Large readings are taken as microamps and scaled down to milliamps.
                if (milliAmp >= 10000) {
                    // For -1,500,000 the absolute value 1,500,000 becomes 1500, while a reading of
                    // 850 stays 850.
                    milliAmp /= 1000
                }
                val sign = if (service.isCharging) milliAmp else -milliAmp
                // Int.MIN_VALUE is what getIntProperty returns when the property is unsupported,
                // so a placeholder is shown instead.
                service.batteryCurrentText = if (currentMicroAmp == Int.MIN_VALUE) "--mA" else "${sign}mA"
                if (service.overlayView != null && service.isMetricKey("battery_current")) {
                    service.updateOverlay(service.timeText, service.uploadText, service.downloadText, service.fontSize, service.elapsedSeconds)
                }
                // Polls every 3 s while charging and every 10 s otherwise.
                service.batteryCurrentHandler.postDelayed(this, if (service.isCharging) 3000L else 10000L)
            }
            1 -> {
                try {
                    // A null receiver just returns the last sticky battery broadcast without
                    // registering anything.
                    val batteryStatus: Intent? = service.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                    val temperature = batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
                    if (temperature != -1) {
                        // Temperature comes in tenths of a degree: 345 becomes 34.5°C.
                        val tempCelsius = temperature / 10.0
                        service.batteryTemperatureText = "${String.format("%.1f", tempCelsius)}°C"
                    } else {
                        service.batteryTemperatureText = "--°C"
                    }
                } catch (e: Exception) {
                    service.batteryTemperatureText = "--°C"
                }
                if (service.overlayView != null && service.isMetricKey("battery_temperature")) {
                    service.updateOverlay(service.timeText, service.uploadText, service.downloadText, service.fontSize, service.elapsedSeconds)
                }
                service.batteryTemperatureHandler.postDelayed(this, 60_000L)
            }
            2 -> {
                service.elapsedSeconds++
                if (service.overlayView != null && service.isMetricKey("elapsed")) {
                    service.updateOverlay(service.timeText, service.uploadText, service.downloadText, service.fontSize, service.elapsedSeconds)
                }
                service.elapsedHandler.postDelayed(this, 1000L)
            }
            3 -> {
                if (service.flashing && service.flashingViews.isNotEmpty()) {
                    // flashPending alternates on each 500 ms run between restoring the normal
                    // background and painting red, giving one full blink per second; each
                    // container's red drawable rounds the corners that match its position.
                    if (service.flashPending) {
                        for (container in service.flashingViews) {
                            service.setBackground(container)
                        }
                        service.flashPending = false
                    } else {
                        for (container in service.flashingViews) {
                            when (container.id) {
                                R.id.left_container -> container.setBackgroundResource(R.drawable.rounded_corners_right_red)
                                R.id.center_container -> container.setBackgroundResource(R.drawable.rounded_corners_all_red)
                                R.id.right_container -> container.setBackgroundResource(R.drawable.rounded_corners_left_red)
                            }
                        }
                        service.flashPending = true
                    }
                }
                // Reposts even when not flashing, so the loop keeps running and resumes as soon as
                // flashing is set.
                service.flashHandler.postDelayed(this, 500L)
            }
            4 -> {
                if (service.isAppInForeground()) {
                    // Keeps rechecking each minute while the app is in the foreground; the overlay
                    // reappears on the first check after it leaves.
                    service.foregroundCheckHandler.postDelayed(this, 60_000L)
                } else {
                    service.overlayView?.let {
                        it.visibility = View.VISIBLE
                        service.hidden = false
                    }
                }
            }
            5 -> {
                service.timeText = OverlayService.formatClock()
                if (service.overlayView != null && service.isMetricKey("time")) {
                    service.updateOverlay(service.timeText, service.uploadText, service.downloadText, service.fontSize, service.elapsedSeconds)
                }
                service.timeHandler.postDelayed(this, 1000L)
            }
            6 -> {
                val currentRx = TrafficStats.getTotalRxBytes()
                val currentTx = TrafficStats.getTotalTxBytes()
                val now = System.currentTimeMillis()
                // Skips the sample if the device reports totals as unsupported, leaving the
                // previous counters untouched.
                if (currentRx != TrafficStats.UNSUPPORTED.toLong() && currentTx != TrafficStats.UNSUPPORTED.toLong()) {
                    val elapsedSeconds = (now - service.lastSampleMillis) / 1000.0
                    // Counters and timestamp advance only on a usable sample, so the next rate
                    // covers the full span since the last good one.
                    if (elapsedSeconds > 0 && currentRx >= 0 && currentTx >= 0) {
                        val downloadBytesPerSec = (currentRx - service.lastRxBytes) / elapsedSeconds
                        val uploadBytesPerSec = (currentTx - service.lastTxBytes) / elapsedSeconds
                        service.lastRxBytes = currentRx
                        service.lastTxBytes = currentTx
                        service.lastSampleMillis = now
                        // Bytes per second times 8, divided by 1,048,576, gives megabits per
                        // second: 1,310,720 B/s becomes 10.0.
                        val downMbps = downloadBytesPerSec * 8.0 / 1048576.0
                        val upMbps = uploadBytesPerSec * 8.0 / 1048576.0
                        val downloadMbps = OverlayService.formatBytes(downMbps)
                        val uploadMbps = OverlayService.formatBytes(upMbps)
                        if (service.isMetricKey("network")) {
                            service.uploadText = uploadMbps
                            service.downloadText = downloadMbps
                            if (service.overlayView != null) {
                                service.updateOverlay(service.timeText, uploadMbps, downloadMbps, service.fontSize, service.elapsedSeconds)
                            } else {
                                // Without a view, the values are handed to the service as an
                                // update intent instead.
                                val intent = Intent(service, OverlayService::class.java)
                                intent.putExtra("action", "update")
                                intent.putExtra("upload", uploadMbps)
                                intent.putExtra("download", downloadMbps)
                                intent.putExtra("time", service.timeText)
                                service.startService(intent)
                            }
                        }
                    }
                }
                service.networkHandler.postDelayed(this, 2000L)
            }
            else -> {
                // Any kind above 6 acts as the uptime refresher, redrawing once a minute.
                if (service.overlayView != null && service.isMetricKey("uptime")) {
                    service.updateOverlay(service.timeText, service.uploadText, service.downloadText, service.fontSize, service.elapsedSeconds)
                }
                service.uptimeHandler.postDelayed(this, 60_000L)
            }
        }
    }
}
