/*
 * Runs one of four deferred jobs chosen by kind, with target and extra cast to whatever that
 * branch needs. Kind 0 posts a DelayedInstallTask on the main looper after a randomized delay.
 * Kind 1 hands a Typeface to a font callback. Kind 2 requests a battery check. Any other kind
 * reads stored settings and, if auto-start is on, starts the overlay service and possibly the
 * battery announcer. Both job branches end their job in a finally block, so it finishes even when
 * the work throws.
 */
package app.tasks

import android.app.job.JobParameters
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.res.ResourcesCompat
import app.compat.MainHandlerFactory
import app.service.ServiceStarter
import java.util.Random
import my.velrovo.app.netspeedtime.BatteryAnnouncerService
import my.velrovo.app.netspeedtime.BatteryCheckJob
import my.velrovo.app.netspeedtime.BootJobService
import my.velrovo.app.netspeedtime.OverlayService

/**
 * target and extra must have the types the chosen branch casts them to, or run throws
 * ClassCastException; kind 0 uses only extra, as a Context.
 */
class TaskRunnable(@JvmField val kind: Int, @JvmField val target: Any?, @JvmField val extra: Any?) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // On API 28 and up the handler comes from MainHandlerFactory.createHandler, which
                // reflects Handler.createAsync there; below 28 a plain main-looper Handler is
                // built here.
                val handler = if (android.os.Build.VERSION.SDK_INT >= 28) {
                    MainHandlerFactory.createHandler(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                val random = Random()
                // nextInt yields 0..999, so the task runs 5000..5999 ms after posting, e.g.
                // 5000 + 412 = 5412 ms.
                val delay = random.nextInt(1000) + 5000
                handler.postDelayed(DelayedInstallTask(extra as Context, 0), delay.toLong())
            }
            1 -> {
                (target as ResourcesCompat.FontCallback).onFontRetrieved(extra as android.graphics.Typeface)
            }
            2 -> {
                val job = target as BatteryCheckJob
                val params = extra as JobParameters
                // The check is requested with the application context, so it does not depend on
                // the job service staying alive.
                try {
                    BatteryCheckJob.requestBatteryCheck(job.applicationContext)
                } catch (e: Exception) {
                    // ignored; the job is finished either way
                } finally {
                    // Passing false to jobFinished tells the scheduler not to reschedule, whether
                    // or not the request above threw.
                    job.jobFinished(params, false)
                }
            }
            else -> {
                val service = target as BootJobService
                val params = extra as JobParameters
                try {
                    with(BootJobService.Companion) {
                        try {
                            val context = service.applicationContext
                            val prefs = context.getSharedPreferences(
                                "FlutterSharedPreferences",
                                Context.MODE_PRIVATE
                            )
                            // If no preference map is available, every setting below falls back to
                            // its default.
                            val allPrefs = prefs?.all ?: emptyMap<String, Any>()

                            // Accepts a stored Boolean or a String; a String counts as true only
                            // for "true" in any letter case, so "TRUE" gives true and "yes" gives
                            // false.
                            fun parseBoolean(value: Any?, defaultValue: Boolean): Boolean = when (value) {
                                is Boolean -> value
                                is String -> value.toBoolean()
                                else -> defaultValue
                            }

                            // A Long or Double is narrowed with toInt, so 14.7 becomes 14; a
                            // String that is not an integer, such as "abc", gives the default.
                            fun parseInt(value: Any?, defaultValue: Int): Int = when (value) {
                                is Int -> value
                                is Long -> value.toInt()
                                is Double -> value.toInt()
                                is String -> value.toIntOrNull() ?: defaultValue
                                else -> defaultValue
                            }

                            // Auto-start defaults to off, so missing or unreadable values mean
                            // nothing is started.
                            val autoStartEnabled = parseBoolean(allPrefs["flutter.autoStartEnabled"], false)
                            if (!autoStartEnabled) {
                                // with is inline, so this return leaves run itself; the outer
                                // finally still calls jobFinished.
                                return
                            }

                            val fontSize = parseInt(allPrefs["flutter.fontSize"], 14)
                            val edgePadding = parseInt(allPrefs["flutter.edgePadding"], 5)
                            // as? turns a value that is not a String into null, so it falls back
                            // to "Top", as do the other text settings.
                            val placement = allPrefs["flutter.placement"] as? String ?: "Top"
                            val showBackground = parseBoolean(allPrefs["flutter.showBackground"], true)
                            val leftText = allPrefs["flutter.leftText"] as? String ?: "network"
                            val centerText = allPrefs["flutter.centerText"] as? String ?: "uptime"
                            val rightText = allPrefs["flutter.rightText"] as? String ?: "time"
                            val flashingThresholdMinutes = parseInt(
                                allPrefs["flutter.flashingThresholdMinutes"],
                                1
                            )

                            // Time, traffic and elapsed values start as fixed placeholders; only
                            // the layout and text settings come from preferences.
                            val overlayIntent = android.content.Intent(
                                context,
                                OverlayService::class.java
                            ).apply {
                                putExtra("time", "--:--:--")
                                putExtra("upload", "0 Kb")
                                putExtra("download", "0 Kb")
                                putExtra("fontSize", fontSize)
                                putExtra("edgePadding", edgePadding)
                                putExtra("placement", placement)
                                putExtra("showBackground", showBackground)
                                putExtra("leftText", leftText)
                                putExtra("centerText", centerText)
                                putExtra("rightText", rightText)
                                putExtra("elapsedSeconds", 0)
                                putExtra("flashingThresholdMinutes", flashingThresholdMinutes)
                                putExtra("action", "show")
                            }

                            // A failure here is swallowed so the battery announcer below is still
                            // tried.
                            try {
                                ServiceStarter.startService(context, overlayIntent)
                            } catch (e: Exception) {
                                // overlay could not be started; go on with the battery announcer
                            }

                            try {
                                // Announcer settings live in their own preferences file; the flag
                                // defaults to false, so the announcer starts only when it was
                                // stored as true.
                                val batteryPrefs = context.getSharedPreferences(
                                    "battery_announcer",
                                    Context.MODE_PRIVATE
                                )
                                val batteryAnnouncerEnabled = batteryPrefs.getBoolean(
                                    "battery_announcer_enabled",
                                    false
                                )

                                if (batteryAnnouncerEnabled) {
                                    val batteryAnnouncerIntent = android.content.Intent(
                                        context,
                                        BatteryAnnouncerService::class.java
                                    )
                                    try {
                                        ServiceStarter.startService(context, batteryAnnouncerIntent)
                                    } catch (e: Exception) {
                                        // announcer could not be started
                                    }
                                }
                            } catch (e: Exception) {
                                // announcer preferences unavailable
                            }
                        } catch (e: Exception) {
                            // preferences could not be read; nothing is started
                        }
                    }
                } finally {
                    // Runs on every path, including the early return and any swallowed exception,
                    // so the boot job always ends without rescheduling.
                    service.jobFinished(params, false)
                }
            }
        }
    }
}
