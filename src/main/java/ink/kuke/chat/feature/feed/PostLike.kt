/*
 * Holds one like on a feed post, decoded from JSON whose snake_case keys map to userId and
 * createdAt.
 */
package ink.kuke.chat.feature.feed

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the JSON decode to zero, null or an empty
 * string.
 */
@Serializable
data class PostLike(
    val id: Long = 0,
    @SerialName("user_id") val userId: Long = 0,
    val user: User? = null,
    @SerialName("created_at") val createdAt: String = "",
)
