/*
 * Serializable topic record whose absent JSON fields fall back to defaults, with snake_case keys
 * mapped for post count and moderation status.
 */
package ink.kuke.chat.feature.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PostTopic(
    val id: Long = 0,
    val name: String = "",
    @SerialName("post_count") val postCount: Int = 0,
    @SerialName("moderation_status") val moderationStatus: String = "approved",
)
