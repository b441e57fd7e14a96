package ink.kuke.chat.feature.feed

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 动态评论. */
@Serializable
data class PostComment(
    val id: Long,
    @SerialName("post_id") val postId: Long = 0,
    @SerialName("author_id") val authorId: Long = 0,
    val author: User? = null,
    @SerialName("parent_id") val parentId: Long? = null,
    @SerialName("parent_author") val parentAuthor: User? = null,
    val content: String = "",
    @SerialName("moderation_status") val moderationStatus: String = "approved",
    @SerialName("created_at") val createdAt: String = "",
    // 点赞数与当前用户是否已点赞, 缺省为 0/false
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("liked_by_me") val likedByMe: Boolean = false,
)
