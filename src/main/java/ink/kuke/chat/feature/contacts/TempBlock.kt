package ink.kuke.chat.feature.contacts

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A temporary block row: the blocked user's id, optionally with the user nested under
 *  `blocked_user`. */
@Serializable
data class TempBlock(
    val id: Long,
    @SerialName("blocked_user_id") val blockedUserId: Long = 0L,
    @SerialName("blocked_user") val blockedUser: User? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
