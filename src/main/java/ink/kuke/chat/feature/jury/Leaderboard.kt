/*
 * Serializable leaderboard with ranked items for a period, defaulting to "week", plus an optional
 * own entry.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

@Serializable
data class Leaderboard(
    val period: String = "week",
    val items: List<LeaderboardItem> = emptyList(),
    val me: LeaderboardItem? = null,
)
