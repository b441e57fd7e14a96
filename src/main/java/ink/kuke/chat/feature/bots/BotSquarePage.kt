package ink.kuke.chat.feature.bots

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 广场列表的分页包络
 */
@Serializable
data class BotSquarePage(
    val items: List<Bot> = emptyList(),
    val total: Int = 0,
    val limit: Int = 0,
    val offset: Int = 0,
    @SerialName("has_more") val hasMore: Boolean = false,
    val stats: BotSquareStats = BotSquareStats(),
)
