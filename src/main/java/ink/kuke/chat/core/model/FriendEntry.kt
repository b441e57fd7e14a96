/*
 * Wraps a User with an optional created_at string, left null when the input omits it.
 */
package ink.kuke.chat.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FriendEntry(
    val user: User,
    @SerialName("created_at") val createdAt: String? = null,
)
