package app.strictmode

/**
 * Flags choose the checks and penalties. allowedViolations maps a fragment class name to the
 * violation classes exempted for that fragment.
 */
class StrictModePolicy(
    val flags: Set<Flag>,
    allowedViolations: Map<String, Set<Class<*>>>,
) {

    val allowedViolations: LinkedHashMap<String, Set<Class<*>>>

    init {
        // Copy the given map of allowed violations rather than
        // just keeping a reference to it.
        this.allowedViolations = LinkedHashMap()
        for ((className, allowedClasses) in allowedViolations) {
            this.allowedViolations[className] = allowedClasses
        }
    }

    companion object {
        @JvmField
        val DEFAULT = StrictModePolicy(
            flags = emptySet(),
            allowedViolations = emptyMap(),
        )
    }
}
