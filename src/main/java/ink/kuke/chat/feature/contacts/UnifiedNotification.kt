/*
 * Holds one notification entry for kotlinx.serialization, with snake_case JSON keys mapped to
 * camelCase properties through SerialName. Only id has no default, so it is the one key the JSON
 * must supply.
 */
package ink.kuke.chat.feature.contacts

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing category decodes as "system" and a missing action as "none". The conversation, post,
 * friend-request and group-join ids stay null when absent, and payload holds an arbitrary JSON
 * object untyped.
 */
@Serializable
data class UnifiedNotification(
    val id: String,
    val category: String = "system",
    val type: String = "",
    val title: String = "",
    val body: String? = null,
    val time: String = "",
    val unread: Boolean = false,
    val pending: Boolean = false,
    val actor: User? = null,
    @SerialName("conversation_id") val conversationId: Long? = null,
    @SerialName("conversation_title") val conversationTitle: String? = null,
    @SerialName("conversation_avatar_url") val conversationAvatarUrl: String? = null,
    @SerialName("post_id") val postId: Long? = null,
    @SerialName("friend_request_id") val friendRequestId: Long? = null,
    @SerialName("group_join_request_id") val groupJoinRequestId: Long? = null,
    val action: String = "none",
    val payload: kotlinx.serialization.json.JsonObject? = null,
)
