// Stand-in for Flutter's messenger (not served here): it keeps each channel's handler and delivers
// the calls that the Dart side's stand-in sends to it.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Hands the call to the channel's handler; false when the channel has none. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        // Flutter's send takes encoded bytes and returns nothing.
        val handler = handlers[channel] ?: return false
        handler.onMethodCall(call, result)
        return true
    }
}
