/*
 * Holds one bot review decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * properties alongside the author, like state and nested replies.
 */
package ink.kuke.chat.feature.bots

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; absent keys take their defaults, so a missing created_at
 * yields an empty string and missing replies an empty list.
 */
@Serializable
data class BotReview(
    val id: Long,
    @SerialName("bot_id") val botId: Long = 0,
    @SerialName("user_id") val userId: Long = 0,
    val rating: Double = 0.0,
    val content: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    val user: User? = null,
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("liked_by_me") val likedByMe: Boolean = false,
    val replies: List<BotReviewReply> = emptyList(),
)
