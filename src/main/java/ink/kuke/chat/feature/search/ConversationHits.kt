/*
 * Bundles a search conversation with its count and nullable latest-message details.
 */
package ink.kuke.chat.feature.search

class ConversationHits(
    val conversation: SearchConversation,
    val count: Int,
    val latestMessageId: Long?,
    val latestAt: String?,
)
