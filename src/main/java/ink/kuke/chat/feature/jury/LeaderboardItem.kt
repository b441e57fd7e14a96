/*
 * One serializable leaderboard row: every field has a default, so absent keys decode to zero,
 * false or null.
 */
package ink.kuke.chat.feature.jury

import ink.kuke.chat.core.model.User
import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardItem(
    val rank: Int = 0,
    val points: Int = 0,
    val tier: String? = null,
    val votes: Int? = null,
    val me: Boolean = false,
    val user: User? = null,
)
