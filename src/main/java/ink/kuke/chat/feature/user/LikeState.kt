/*
 * Carries like totals and whether liking is allowed, decoded by kotlinx.serialization from
 * snake_case JSON keys.
 */
package ink.kuke.chat.feature.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take the defaults: zero, false or null.
 */
@Serializable
data class LikeState(
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("today_count") val todayCount: Int = 0,
    @SerialName("liked_today") val likedToday: Boolean = false,
    @SerialName("can_like") val canLike: Boolean = false,
    val reason: String? = null,
    @SerialName("left_today") val leftToday: Int? = null,
)
