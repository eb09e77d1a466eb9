// Stand-in for Flutter's embedding (not served here): hands the framework's answer to a key event
// on to the callback that waits for it.
package io.flutter.embedding.android

object KeyChannelResponder {
    @JvmStatic
    fun a(callback: KeyboardManager.Responder.OnKeyEventHandledCallback, handled: Boolean) {
        callback.onKeyEventHandled(handled)
    }
}
