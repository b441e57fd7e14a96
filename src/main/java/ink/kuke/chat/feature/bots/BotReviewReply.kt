package ink.kuke.chat.feature.bots

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// parent_author 为被回复的人。
@Serializable
data class BotReviewReply(
    val id: Long,
    @SerialName("review_id") val reviewId: Long = 0,
    @SerialName("user_id") val userId: Long = 0,
    @SerialName("parent_id") val parentId: Long? = null,
    @SerialName("parent_author") val parentAuthor: User? = null,
    val content: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val user: User? = null,
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("liked_by_me") val likedByMe: Boolean = false,
)
