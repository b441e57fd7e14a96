package ink.kuke.chat.feature.bots

/** A bot together with its key. */
data class BotKey(val bot: Bot?, val key: String)
