// Stand-in for Flutter's embedding (not served here): only the callback type the project names.
package io.flutter.embedding.android

class KeyboardManager {
    /**
     * Lacks Flutter's handleEvent method.
     */
    interface Responder {
        interface OnKeyEventHandledCallback {
            fun onKeyEventHandled(canHandleEvent: Boolean)
        }
    }
}
