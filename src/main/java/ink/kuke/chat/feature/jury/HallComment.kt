/*
 * Holds one comment decoded by kotlinx.serialization, mapping snake_case keys such as author_tier
 * onto camelCase properties.
 */
package ink.kuke.chat.feature.jury

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the input decode to it: state becomes
 * "visible" and nullable fields become null.
 */
@Serializable
data class HallComment(
    val id: Long = 0,
    val content: String? = null,
    val author: User? = null,
    @SerialName("author_tier") val authorTier: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("parent_id") val parentId: Long? = null,
    val state: String = "visible",
    val mine: Boolean = false,
    val reported: Boolean = false,
    @SerialName("reply_to") val replyTo: User? = null
)
