/*
 * Serializable key holding a conversation id and a search query, where the query defaults to an
 * empty string.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class ChatSearchRoute(
    val conversationId: Long,
    val query: String = "",
)
