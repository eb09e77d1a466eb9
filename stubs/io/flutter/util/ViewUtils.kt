// Stand-in for Flutter's view utilities (not served here): a visitor type and a type test.
package io.flutter.util

import android.view.View

object ViewUtils {
    interface ViewVisitor {
        fun run(view: View): Boolean
    }

    /** True when the view is an instance of one of the classes. */
    @JvmStatic
    fun b(types: Array<Class<*>>, view: View): Boolean = types.any { it.isInstance(view) }
}
