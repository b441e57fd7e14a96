/*
 * Holds the online-user payload; a missing "online_count" or "users" field decodes as zero or an
 * empty list.
 */
package ink.kuke.chat.feature.contacts

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OnlineUsers(
    @SerialName("online_count") val onlineCount: Int = 0,
    val users: List<User> = emptyList(),
)
