/*
 * Immutable value describing one bot in a group and whether it is enabled.
 */
package ink.kuke.chat.feature.group

data class GroupBot(
    val botId: Long,
    val name: String,
    val description: String?,
    val avatarUrl: String?,
    val enabled: Boolean,
)
