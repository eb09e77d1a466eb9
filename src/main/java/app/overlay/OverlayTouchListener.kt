/*
 * Routes every touch on an overlay section to one of the service's three gesture detectors, picked
 * by index: 0 left, 1 center, anything else right.
 */
package app.overlay

import android.view.MotionEvent
import android.view.View
import my.velrovo.app.netspeedtime.OverlayService

class OverlayTouchListener(val service: OverlayService, val index: Int) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (index == 0) {
            this.service.leftGestureDetector.onTouchEvent(event)
        } else if (index == 1) {
            this.service.centerGestureDetector.onTouchEvent(event)
        } else {
            this.service.rightGestureDetector.onTouchEvent(event)
        }
        return true
    }
}
