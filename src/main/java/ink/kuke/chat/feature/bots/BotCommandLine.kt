/*
 * Holds a bot command, its parameter list and description together.
 */
package ink.kuke.chat.feature.bots

/**
 * Equality and copy cover all three fields.
 */
data class BotCommandLine(val command: String, val params: List<String>, val description: String)
