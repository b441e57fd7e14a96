/*
 * Carries post, like and comment counts decoded from snake_case JSON keys.
 */
package ink.kuke.chat.feature.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each count is zero when its key is absent.
 */
@Serializable
data class PostStats(
    @SerialName("post_count") val postCount: Int = 0,
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("comment_count") val commentCount: Int = 0,
)
