package ink.kuke.chat.feature.group

// 游戏模式开关与对应的 creationOid。
data class GameMode(val enabled: Boolean, val creationOid: String?)
