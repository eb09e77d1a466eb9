/*
 * Reports fragment reuse: the violation is logged when FragmentManager debug logging is on, and
 * then the fragment's policy decides whether to penalize it. A penalty can log the violation,
 * throw it, or both. For an added fragment, the throw runs on its host's handler thread.
 */
package app.strictmode

import android.os.Looper
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object FragmentStrictMode {
    private const val TAG = "FragmentManager"

    @JvmField
    val defaultPolicy = StrictModePolicy.DEFAULT

    @JvmStatic
    fun onFragmentReuse(fragment: Fragment, previousFragmentId: String) {
        val violation = FragmentReuseViolation(
            fragment = fragment,
            message = "Attempting to reuse fragment $fragment with" +
                " previous ID $previousFragmentId",
        )
        logViolation(violation)
        val policy = findPolicy(fragment)
        if (Flag.DETECT_FRAGMENT_REUSE in policy.flags &&
            isViolationAllowed(policy, fragment.javaClass, violation.javaClass)
        ) {
            handlePolicyViolation(policy, violation)
        }
    }

    /**
     * Climbs parentFragment until it reaches null and then returns defaultPolicy, so a null
     * fragment gets defaultPolicy too.
     */
    fun findPolicy(fragment: Fragment?): StrictModePolicy {
        var fragmentToCheck = fragment
        while (fragmentToCheck != null) {
            fragmentToCheck = fragmentToCheck.parentFragment
        }
        return defaultPolicy
    }

    fun isViolationAllowed(
        policy: StrictModePolicy,
        fragmentClass: Class<*>,
        violationClass: Class<out FragmentViolation>,
    ): Boolean {
        // A fragment class with no entry gets true. Otherwise the result is false when the set
        // holds the violation class, or holds its direct superclass (unless that superclass is
        // FragmentViolation itself).
        val allowedViolations = policy.allowedViolations[fragmentClass.name] ?: return true
        if (violationClass.superclass != FragmentViolation::class.java &&
            violationClass.superclass in allowedViolations
        ) {
            return false
        }
        return violationClass !in allowedViolations
    }

    fun handlePolicyViolation(policy: StrictModePolicy, violation: FragmentViolation) {
        val fragment = violation.fragment
        val fragmentName = fragment.javaClass.name

        if (Flag.PENALTY_LOG in policy.flags) {
            Log.d(TAG, "Policy violation in $fragmentName", violation)
        }
        if (Flag.PENALTY_DEATH in policy.flags) {
            val runnable = Runnable { throw violation }
            // parentFragmentManager is only reached for added fragments; for any other fragment
            // the violation is thrown at once on the calling thread.
            if (!fragment.isAdded) {
                runnable.run()
                return
            }
            val handlingHandler = fragment.parentFragmentManager.host.handler
            // On the host's own looper the throw happens at once; from any other thread it is
            // posted, so it surfaces on the host thread.
            if (handlingHandler.looper == Looper.myLooper()) {
                runnable.run()
            } else {
                handlingHandler.post(runnable)
            }
        }
    }

    fun logViolation(violation: FragmentViolation) {
        if (FragmentManager.isLoggingEnabled(Log.DEBUG)) {
            val fragment = violation.fragment
            Log.d(TAG, "StrictMode violation in ${fragment.javaClass.name}", violation)
        }
    }
}
