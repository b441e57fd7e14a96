/*
 * Wraps notifications for a list, so callers can treat single and grouped entries the same way
 * through their key and lead notification.
 */
package ink.kuke.chat.feature.contacts

/** 列表条目：Single 为单条通知，Likes 为合并在一起的一组通知。 */
internal sealed interface Entry {
    val key: String
    val lead: UnifiedNotification
    data class Single(val n: UnifiedNotification) : Entry { override val key: String get() = n.id; override val lead: UnifiedNotification get() = n }
    /**
     * Key and lead both come from the first item, so an empty list throws.
     */
    data class Likes(val items: List<UnifiedNotification>) : Entry { override val key: String get() = items.first().id; override val lead: UnifiedNotification get() = items.first() }
}
