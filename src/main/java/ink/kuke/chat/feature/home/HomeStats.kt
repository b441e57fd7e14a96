/*
 * Holds eight Long counters decoded by kotlinx.serialization, and each defaults to 0, so a key
 * missing from the input decodes as 0.
 */
package ink.kuke.chat.feature.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Annotated fields read snake_case keys, and the rest use their property names.
 */
@Serializable
data class HomeStats(
    @SerialName("registered_users") val registeredUsers: Long = 0,
    val messages: Long = 0,
    @SerialName("messages_last_7_days") val messagesLast7Days: Long = 0,
    val groups: Long = 0,
    @SerialName("public_groups") val publicGroups: Long = 0,
    @SerialName("public_posts") val publicPosts: Long = 0,
    val friendships: Long = 0,
    @SerialName("post_likes") val postLikes: Long = 0,
)
