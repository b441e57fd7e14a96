/*
 * Serializable key pairing a conversation id with an announcement id; both must be supplied
 * because neither has a default.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class GroupAnnouncementConfirmsRoute(
    val conversationId: Long,
    val announcementId: Long,
)
