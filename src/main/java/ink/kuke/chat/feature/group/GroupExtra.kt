/*
 * A closed set of extra group options, so a when over it can be exhaustive; only Leaderboard and
 * RemoveBot carry data.
 */
package ink.kuke.chat.feature.group

sealed interface GroupExtra {
    data object Category : GroupExtra
    data class Leaderboard(val type: String) : GroupExtra
    data object Emojis : GroupExtra
    data object Checkin : GroupExtra
    data object GameOid : GroupExtra
    data object Invite : GroupExtra
    data object Share : GroupExtra
    data object ShareForward : GroupExtra
    data class RemoveBot(val bot: GroupBot) : GroupExtra
}
