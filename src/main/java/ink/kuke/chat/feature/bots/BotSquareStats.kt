/*
 * Holds the bot square's total counters, read from snake_case JSON keys; every field defaults to
 * zero, so missing keys still decode.
 */
package ink.kuke.chat.feature.bots

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BotSquareStats(
    @SerialName("total_bots") val totalBots: Int = 0,
    @SerialName("online_bots") val onlineBots: Int = 0,
    @SerialName("installed_groups") val installedGroups: Int = 0,
    @SerialName("total_installs") val totalInstalls: Int = 0,
    @SerialName("total_reviews") val totalReviews: Int = 0,
)
