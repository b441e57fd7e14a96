/*
 * Models a feed post as kotlinx.serialization decodes it from snake_case JSON keys, including
 * repost references, topics, CCW creations and like counters; every property except id has a
 * default, so payloads that omit those keys still decode.
 */
package ink.kuke.chat.feature.feed

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is absent, visibility falls back to "public" and moderationStatus to "approved".
 * authorName has no backing field, so it is never serialized; with author null and authorId 42 it
 * yields "用户 42".
 */
@Serializable
data class Post(
    val id: Long,
    @SerialName("author_id") val authorId: Long = 0,
    val author: User? = null,
    val content: String = "",
    /** CCW 作品列表 */
    @SerialName("ccw_creations") val ccwCreations: List<CcwCreation> = emptyList(),
    val visibility: String = "public",
    @SerialName("moderation_status") val moderationStatus: String = "approved",
    @SerialName("image_urls") val imageUrls: List<String> = emptyList(),
    /** 所转发的原帖 id，null=非转发 */
    @SerialName("repost_of_id") val repostOfId: Long? = null,
    /** 被转发的原帖内容 */
    @SerialName("repost_of") val repostOf: PostRef? = null,
    /** 置顶时间 */
    @SerialName("pinned_at") val pinnedAt: String? = null,
    /** 所属话题 */
    val topics: List<PostTopic> = emptyList(),
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("comment_count") val commentCount: Int = 0,
    @SerialName("liked_by_me") val likedByMe: Boolean = false,
    /** 最近点赞的用户 */
    @SerialName("recent_likes") val recentLikes: List<User> = emptyList(),
) {
    /** 作者显示名，缺失时回退为 "用户 <authorId>" */
    val authorName: String get() = author?.displayName ?: "用户 $authorId"
}
