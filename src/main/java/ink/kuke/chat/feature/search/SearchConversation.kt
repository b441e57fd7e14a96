/*
 * Search-side conversation data; GlobalSummary keys rows by its id and opens chats by it.
 */
package ink.kuke.chat.feature.search

import ink.kuke.chat.core.model.User

class SearchConversation(
    val id: Long,
    val isGroup: Boolean,
    val displayTitle: String,
    val avatarUrl: String?,
    val plusTier: String,
    val directUser: User?,
    val isSelf: Boolean = false,
)
