/*
 * Keeps one ServiceController per service class name, so starting a class again reuses the created
 * instance and only delivers another onStartCommand with a higher start id. run repeats until a
 * pass delivers no start or stop, idling the main looper each time, so a service started from
 * looper work is delivered too. Services that stopped themselves are destroyed and dropped in the
 * same pass.
 */
package my.velrovo.app.netspeedtime

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays the system's part that Robolectric leaves out: runs the services that the app starts,
 * destroys those that are stopped or stop themselves, and lets the main looper run.
 */
class ServiceHost(private val app: Application) {
    /**
     * Insertion order makes destroyAll go in start order.
     */
    private val running = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0

    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(type: Class<T>): T? = running[type.name]?.get() as T?

    fun start(intent: Intent) {
        val name = intent.component!!.className
        val controller = running.getOrPut(name) {
            Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create()
        }
        // No flags, and every start gets a new id, as each system delivery does.
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    /**
     * Sends a call through MainActivity's channel as the Dart side does, runs what it starts, and
     * returns the reply ("error CODE" for an error).
     */
    fun call(activity: MainActivity, method: String, arguments: Map<String, Any?>? = null): Any? {
        var reply: Any? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "error $errorCode"
            }

            override fun notImplemented() {
                reply = "notImplemented"
            }
        }
        // If MainActivity set no handler for CHANNEL, send returns false and the reply stays null.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(MainActivity.CHANNEL, MethodCall(method, arguments), result)
        run()
        return reply
    }

    fun destroyAll() {
        running.values.forEach { it.destroy() }
        running.clear()
    }

    /** Delivers every pending start and stop, then the main looper's due work, until none is left. */
    fun run() {
        val app = shadowOf(app)
        do {
            var delivered = false
            // Each pass takes at most one start and one stop; delivered keeps the loop going until
            // both queues are empty.
            app.nextStartedService?.let { start(it); delivered = true }
            app.nextStoppedService?.let { running.remove(it.component!!.className)?.destroy(); delivered = true }
            // A self-stop alone does not set delivered, so it never forces another pass.
            running.entries.removeIf { (_, controller) ->
                shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
            }
            shadowOf(Looper.getMainLooper()).idle()
        } while (delivered)
    }
}
