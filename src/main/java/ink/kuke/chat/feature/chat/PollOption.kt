/*
 * Immutable record of one poll choice with its text and vote count.
 */
package ink.kuke.chat.feature.chat

data class PollOption(
    val id: Long,
    val text: String,
    val votes: Int
)
