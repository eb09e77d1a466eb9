// Stand-in for Flutter's key event channel (not served here): only the handler type the project
// implements.
package io.flutter.embedding.engine.systemchannels

class KeyEventChannel {
    interface EventResponseHandler {
        fun onFrameworkResponse(isEventHandled: Boolean)
    }
}
