package app.compat

import android.os.Handler

/** Holds the handler that work is posted to. */
abstract class HandlerHolder {
    abstract val handler: Handler
}

/** The main looper's holder; invokeImmediately false always posts, even from the main thread. */
class MainHandlerHolder(
    override val handler: Handler,
    val invokeImmediately: Boolean,
) : HandlerHolder()
