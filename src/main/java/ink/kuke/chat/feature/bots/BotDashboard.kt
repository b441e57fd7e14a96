package ink.kuke.chat.feature.bots

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only bot must be present; other missing fields decode to their defaults.
 */
@Serializable
data class BotDashboard(
    val bot: Bot,
    val metrics: BotMetrics = BotMetrics(),
    val trend: List<BotTrendPoint> = emptyList(),
    @SerialName("rating_distribution")
    val ratingDistribution: List<BotRatingBucket> = emptyList(),
    val installations: List<BotDashInstall> = emptyList(),
)
