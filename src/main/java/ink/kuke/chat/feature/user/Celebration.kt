package ink.kuke.chat.feature.user

/**
 * Equality compares every field, not only key; subtitle and badge may be null.
 */
internal data class Celebration(val key: String, val friendId: Long, val title: String, val subtitle: String?, val badge: BadgeRef?, val level: Int, val duration: Long)
