/*
 * Models a friend request decoded from snake_case JSON keys, optionally embedding both users.
 */
package ink.kuke.chat.feature.contacts

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; missing ids default to zero and a missing status defaults to pending.
 */
@Serializable
data class FriendRequest(
    val id: Long,
    @SerialName("requester_id") val requesterId: Long = 0,
    @SerialName("receiver_id") val receiverId: Long = 0,
    val status: String = "pending",
    @SerialName("created_at") val createdAt: String? = null,
    val requester: User? = null,
    val receiver: User? = null,
)
