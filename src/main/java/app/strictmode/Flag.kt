package app.strictmode

/** The checks and penalties that a StrictModePolicy turns on. */
enum class Flag {
    DETECT_FRAGMENT_REUSE,
    PENALTY_LOG,
    PENALTY_DEATH,
}
