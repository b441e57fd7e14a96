package ink.kuke.chat.feature.chat

/** One command registered by a bot. */
data class BotCommand(
    val botId: Long,
    val botName: String,
    val botAvatar: String?,
    val command: String,
    val signature: String,
    val description: String,
)
