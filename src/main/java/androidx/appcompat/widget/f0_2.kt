package androidx.appcompat.widget

import android.graphics.Typeface
import android.widget.TextView

/** Gets a loaded font and sets it on its text view. */
class f0_2(val textView: TextView) {
    fun b(typeface: Typeface) {
        textView.typeface = typeface
    }
}
