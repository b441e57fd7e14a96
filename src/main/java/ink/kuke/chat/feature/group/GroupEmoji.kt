/*
 * Immutable value for one group emoji: its id, name and image url.
 */
package ink.kuke.chat.feature.group

data class GroupEmoji(
    val id: Long,
    val name: String,
    val url: String,
)
