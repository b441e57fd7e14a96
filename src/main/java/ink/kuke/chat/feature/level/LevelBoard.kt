package ink.kuke.chat.feature.level

import kotlinx.serialization.Serializable

/** 后端排行榜响应。 */
@Serializable
data class LevelBoard(
    val period: String = "all",
    val items: List<BoardItem> = emptyList(),
    val total: Int = 0,
    val me: BoardItem? = null,
)
