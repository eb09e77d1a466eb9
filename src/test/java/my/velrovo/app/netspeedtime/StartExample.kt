/*
 * Prints rather than checks. It sends a fixed series of channel calls through ServiceHost,
 * printing each reply, and prints the overlay's slot texts after show, update and hide. Nothing is
 * asserted, so it passes unless a call throws.
 */
package my.velrovo.app.netspeedtime

import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start, not a test: MainActivity under Robolectric, with this class in the Dart side's place.
 * It sends the channel's calls and prints each reply and the overlay's three texts.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = ServiceHost(activity.application)

        fun send(method: String, arguments: Map<String, Any?>? = null) =
            println("$method -> ${host.call(activity, method, arguments)}")

        fun printTexts() {
            // After hideOverlay the instance is null and this prints overlay: none.
            val view = OverlayService.instance?.overlayView as ViewGroup? ?: return println("overlay: none")
            // Assumes each child of the overlay root is a container whose first child is a
            // TextView.
            val texts = (0 until view.childCount).map { ((view.getChildAt(it) as ViewGroup).getChildAt(0) as TextView).text }
            println("overlay: $texts")
        }

        send(
            "showOverlay",
            mapOf("fontSize" to 16, "placement" to "Bottom", "edgePadding" to 8, "centerText" to "elapsed", "elapsedSeconds" to 42),
        )
        printTexts()
        send("updateOverlay", mapOf("time" to "12:00:00", "upload" to "1.5 Mb", "download" to "300 Kb", "fontSize" to 16, "elapsedSeconds" to 43))
        printTexts()
        send("isOverlayVisible")
        send("getBatteryTemperature")
        send("updateBatteryAnnouncerStatus", mapOf("enabled" to true, "healthEnabled" to true, "volume" to 50))
        send("hideOverlay")
        send("isOverlayVisible")
        printTexts()
    }
}
