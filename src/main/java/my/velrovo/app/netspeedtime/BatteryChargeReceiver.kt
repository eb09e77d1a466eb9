/*
 * Turns battery broadcasts into spoken messages and mode changes on BatteryAnnouncerService, whose
 * fields hold all the state between calls. Power connect and disconnect switch the mode and call
 * refreshMonitoring. Battery-changed broadcasts, limited to one every two seconds, drive the
 * full-charge, health and low-battery messages.
 */
package my.velrovo.app.netspeedtime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Build

import androidx.annotation.RequiresApi

import announcer.AnnouncementMode

@RequiresApi(Build.VERSION_CODES.O)
class BatteryChargeReceiver(private val service: BatteryAnnouncerService) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        when (action) {
            Intent.ACTION_POWER_CONNECTED -> {
                // Resetting lastWarningLevel and lastFullChargeAnnounce lets the warnings and the
                // full-charge message fire again during this charge.
                service.announcementMode = AnnouncementMode.AGGRESSIVE
                service.announce("Charging started.")
                service.lastWarningLevel = 100
                service.lastFullChargeAnnounce = 0L
                service.refreshMonitoring()
            }

            Intent.ACTION_POWER_DISCONNECTED -> {
                // The mode switch and the spoken percent happen under the service lock. Mode NONE
                // then makes refreshMonitoring unregister this receiver.
                synchronized(service.lock) {
                    service.announcementMode = AnnouncementMode.NONE
                    val percent = service.getBatteryPercent()
                    service.announce("Battery $percent percent.")
                }
                service.stopRepeatingAnnouncements()
                service.refreshMonitoring()
            }

            Intent.ACTION_BATTERY_CHANGED -> {
                val now = System.currentTimeMillis()
                val BATTERY_UPDATE_DELAY_MS = 2000L
                // Broadcasts that arrive within 2000 ms of the last handled one are dropped; for
                // example, one arriving 1500 ms later does nothing.
                if (now - service.lastBatteryUpdate < BATTERY_UPDATE_DELAY_MS) {
                    return
                }
                service.lastBatteryUpdate = now

                val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                val health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)
                val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                // The percent comes from a fresh sticky read, not from this intent's extras.
                val percentage = service.getBatteryPercent()

                val isFullyCharged = status == BatteryManager.BATTERY_STATUS_FULL || percentage == 100
                val isCharging = plugged != 0

                if (isFullyCharged && isCharging) {
                    val cooldown = 10000L
                    // Limited to once per 10000 ms; for example, with the last message at 0 ms, a
                    // broadcast at 8000 ms stays silent and one at 12000 ms speaks.
                    if (now - service.lastFullChargeAnnounce >= cooldown) {
                        service.announce("Fully charged!")
                        service.lastFullChargeAnnounce = now
                    }
                }

                if (isFullyCharged && isCharging) {
                    // startRepeatingAnnouncements returns early while a loop is running, so
                    // repeated broadcasts keep a single loop.
                    service.startRepeatingAnnouncements()
                }

                val context: Context = service.applicationContext
                val sharedPreferences = BatteryAnnouncerService.getSharedPreferences(context)
                // Health messages stay off unless this preference has been set to true.
                val batteryHealthEnabled = sharedPreferences.getBoolean("battery_health_enabled", false)
                if (batteryHealthEnabled) {
                    // A health value other than GOOD is spoken once per change. Values not listed
                    // below are silent but still recorded, so they are not checked again.
                    if (health != service.lastBatteryHealth && health != BatteryManager.BATTERY_HEALTH_GOOD) {
                        val healthMessage = when (health) {
                            BatteryManager.BATTERY_HEALTH_OVERHEAT -> "Warning: Battery is overheating. Please stop using the device and allow it to cool down."
                            BatteryManager.BATTERY_HEALTH_DEAD -> "Warning: Battery is dead or damaged. Please replace the battery."
                            BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "Warning: Battery voltage is too high. Please disconnect charger."
                            BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "Warning: Battery has an unspecified failure. Please check battery health."
                            BatteryManager.BATTERY_HEALTH_COLD -> "Warning: Battery is too cold. Please warm up the device."
                            else -> null
                        }
                        if (healthMessage != null) {
                            service.announce(healthMessage)
                        }
                        service.lastBatteryHealth = health
                    } else if (health == BatteryManager.BATTERY_HEALTH_GOOD && service.lastBatteryHealth != BatteryManager.BATTERY_HEALTH_GOOD) {
                        service.announce("Battery health has returned to normal.")
                        service.lastBatteryHealth = health
                    }
                }
                // Warnings fire only while discharging and below the last threshold spoken, and
                // the first matching branch is the lowest threshold crossed. For example, a drop
                // straight from 25 to 9 percent speaks only the critical warning and sets the
                // level to 10, so the 15 and 20 warnings are skipped.
                if (status == BatteryManager.BATTERY_STATUS_DISCHARGING
                    && percentage < service.lastWarningLevel
                ) {
                    when {
                        percentage <= 10 && service.lastWarningLevel > 10 -> {
                            service.announce("Critical battery warning: Battery $percentage percent.")
                            service.lastWarningLevel = 10
                        }

                        percentage <= 15 && service.lastWarningLevel > 15 -> {
                            service.announce("Low battery warning: Battery $percentage percent.")
                            service.lastWarningLevel = 15
                        }

                        percentage <= 20 && service.lastWarningLevel > 20 -> {
                            service.announce("Battery warning: Battery $percentage percent.")
                            service.lastWarningLevel = 20
                        }

                        else ->  null
                    }
                }
            }
        }
    }
}
