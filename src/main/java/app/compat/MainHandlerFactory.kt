package app.compat

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandlerFactory {
    @Volatile
    private var choreographer: Choreographer? = null

    init {
        // Null when the main-looper handler could not be built.
        val mainHandler = runCatching {
            MainHandlerHolder(createHandler(Looper.getMainLooper()), false)
        }.getOrNull()
    }

    // Prefers an async handler (messages not subject to sync barriers); falls back to a plain one.
    @JvmStatic
    fun createHandler(looper: Looper): Handler {
        // API 28 exposes createAsync; it is looked up reflectively, and a lookup failure here
        // propagates rather than falling back.
        return if (android.os.Build.VERSION.SDK_INT >= 28) {
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        } else {
            val ctor = try {
                // Hidden (Looper, Callback, async) constructor; when absent, an ordinary
                // synchronous Handler is returned instead.
                Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
            } catch (e: NoSuchMethodException) {
                null
            }
            if (ctor != null) {
                ctor.newInstance(looper, null, true)
            } else {
                Handler(looper)
            }
        }
    }
}
