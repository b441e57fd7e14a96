/*
 * Models one announcement decoded with kotlinx.serialization, mapping the snake_case keys
 * cover_url and created_at.
 */
package ink.kuke.chat.feature.space

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other missing field decodes to an empty, null or false default.
 */
@Serializable
internal data class Announcement(
    val id: Long,
    val title: String = "",
    val content: String = "",
    @SerialName("cover_url") val coverUrl: String? = null,
    val pinned: Boolean = false,
    val author: User? = null,
    val reactions: List<AnnReaction> = emptyList(),
    @SerialName("created_at") val createdAt: String = "",
)
