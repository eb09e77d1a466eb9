package app.compat

import android.os.Handler

/** Holds the main looper's handler; invokeImmediately false always posts, even from the main thread. */
class MainHandlerHolder(
    val handler: Handler,
    val invokeImmediately: Boolean,
)
