package ink.kuke.chat.feature.group

// 排行榜一行。
internal data class BoardRow(
    val rank: Int, val userId: Long, val name: String, val avatarUrl: String?,
    val level: Int, val levelExp: Int, val activity: Int,
    val streak: Int, val total: Int, val messages: Int,
)
