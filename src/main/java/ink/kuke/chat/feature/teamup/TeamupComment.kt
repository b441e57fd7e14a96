/*
 * Holds one teamup comment as JSON data, with its author, an optional parent link, moderation
 * state and like data.
 */
package ink.kuke.chat.feature.teamup

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding. Any other missing key takes its default, so an absent
 * moderation_status reads as "approved" and absent like fields read as zero and false.
 */
@Serializable
data class TeamupComment(
    val id: Long,
    @SerialName("profile_id") val profileId: Long = 0,
    @SerialName("author_id") val authorId: Long = 0,
    val author: TeamupAuthor? = null,
    @SerialName("parent_id") val parentId: Long? = null,
    @SerialName("parent_author") val parentAuthor: TeamupAuthor? = null,
    val content: String = "",
    @SerialName("moderation_status") val moderationStatus: String = "approved",
    @SerialName("created_at") val createdAt: String = "",
    // 这条评论被点赞的总数 & 当前用户是否已点赞。
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("liked_by_me") val likedByMe: Boolean = false,
)
