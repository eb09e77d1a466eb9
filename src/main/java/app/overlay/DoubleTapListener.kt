/*
 * Hides the overlay on a double tap while the app is in the foreground, then schedules a
 * minute-delayed check that shows it again.
 */
package app.overlay

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import my.velrovo.app.netspeedtime.OverlayService

class DoubleTapListener(val service: OverlayService) : GestureDetector.SimpleOnGestureListener() {
    override fun onDoubleTap(e: MotionEvent): Boolean {
        if (service.isAppInForeground() && service.overlayView != null && !service.hidden) {
            val handler = service.foregroundCheckHandler
            // Drops pending callbacks on this handler so only the restore check posted below
            // remains queued.
            handler.removeCallbacksAndMessages(null)
            service.overlayView!!.visibility = View.GONE
            service.hidden = true
            handler.postDelayed(OverlayUpdateTask(service, 4), 60000L)
        }
        return true
    }
}
