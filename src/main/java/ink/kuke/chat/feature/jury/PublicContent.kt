/*
 * Decodes content JSON using the snake_case keys image_count and created_at; any absent field
 * becomes null or zero.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublicContent(
    val text: String? = null,
    @SerialName("image_count") val imageCount: Int = 0,
    @SerialName("created_at") val createdAt: String? = null,
)
