package announcer

/**
 * How the battery announcer watches the battery: live broadcasts, a periodic job while charging,
 * or not at all.
 */
enum class AnnouncementMode {
    AGGRESSIVE,
    MINIMAL,
    NONE,
}
