package ink.kuke.chat.feature.feed

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The original post a repost points at (`repost_of`): its author, text and images. */
@Serializable
data class PostRef(
    val id: Long = 0,
    @SerialName("author_id") val authorId: Long = 0,
    val author: User? = null,
    val content: String = "",
    @SerialName("image_urls") val imageUrls: List<String> = emptyList(),
    @SerialName("created_at") val createdAt: String = "",
)
