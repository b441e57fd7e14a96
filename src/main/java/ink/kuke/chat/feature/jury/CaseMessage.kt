/*
 * Serializable message record that maps the snake_case keys is_target and created_at to camelCase
 * properties; every field has a default, so decoding tolerates any missing key.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CaseMessage(
    val speaker: String = "",
    @SerialName("is_target") val isTarget: Boolean = false,
    val type: String = "text",
    val content: String? = null,
    val images: List<String> = emptyList(),
    @SerialName("created_at") val createdAt: String = "",
    val offset: Int? = null,
)
