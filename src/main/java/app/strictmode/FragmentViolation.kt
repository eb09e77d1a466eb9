/*
 * Base exception for fragment violations, carrying the offending fragment.
 */
package app.strictmode

import androidx.fragment.app.Fragment

abstract class FragmentViolation constructor(
    val fragment: Fragment,
    message: String?,
) : RuntimeException(message)
