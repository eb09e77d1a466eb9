/*
 * Switches the service's announcement mode on screen events and then reapplies monitoring. Screen
 * on selects AGGRESSIVE and stops the repeat loop. Screen off selects MINIMAL when plugged in and
 * NONE otherwise.
 */
package my.velrovo.app.netspeedtime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build

import androidx.annotation.RequiresApi

import announcer.AnnouncementMode

@RequiresApi(Build.VERSION_CODES.O)
class ScreenStateReceiver(private val service: BatteryAnnouncerService) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Exceptions from the service calls are swallowed here.
        try {
            when (intent.action) {
                Intent.ACTION_SCREEN_ON -> {
                    service.announcementMode = AnnouncementMode.AGGRESSIVE
                    // Stopping the loop here ends any full-charge repeat that began while the
                    // screen was off.
                    service.stopRepeatingAnnouncements()
                    service.refreshMonitoring()
                }

                Intent.ACTION_SCREEN_OFF -> {
                    val batteryStatus = service.registerReceiver(
                        null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                    )
                    // If no sticky battery intent comes back, the device is treated as charging,
                    // so the mode becomes MINIMAL.
                    val isCharging = batteryStatus?.let {
                        val plugged = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                        plugged != 0
                    } ?: true

                    if (isCharging) {
                        service.announcementMode = AnnouncementMode.MINIMAL
                    } else {
                        service.announcementMode = AnnouncementMode.NONE
                    }

                    service.refreshMonitoring()
                }
            }
        } catch (e: Exception) {
        }
    }
}
