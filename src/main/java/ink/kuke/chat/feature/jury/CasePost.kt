/*
 * Serializable post record; every field has a default, so absent JSON keys still decode.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CasePost(
    val content: String? = null,
    @SerialName("image_urls") val imageUrls: List<String> = emptyList(),
    @SerialName("created_at") val createdAt: String = "",
)
