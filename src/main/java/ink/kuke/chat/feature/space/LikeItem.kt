/*
 * Decodes one like entry; only user is required, and the JSON key created_at maps to createdAt.
 */
package ink.kuke.chat.feature.space

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class LikeItem(
    val user: User,
    @SerialName("created_at") val createdAt: String = "",
    val today: Boolean = false,
)
