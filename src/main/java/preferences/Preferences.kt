package preferences

/** A store's settings: the key=value lines of its file. */
data class Preferences(val values: Map<String, String>)
