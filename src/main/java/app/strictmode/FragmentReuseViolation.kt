package app.strictmode

import androidx.fragment.app.Fragment

/** A fragment instance was added again after it had been removed under another id. */
class FragmentReuseViolation(
    fragment: Fragment,
    message: String?,
) : FragmentViolation(fragment, message)
