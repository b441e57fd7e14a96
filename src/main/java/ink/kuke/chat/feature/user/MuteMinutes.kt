/*
 * Mutes a member for a typed minute count, replaces the member state with the returned member and
 * shows that count.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState

internal suspend fun muteMinutes(
    api: UserApi,
    conversationId: Long?,
    userId: Long,
    minutes: Long?,
    memberState: MutableState<GroupMember?>,
    message: MutableState<String?>,
) {
    val updated = api.setMute(conversationId!!, userId, minutes)
    memberState.value = updated
    message.value = "已禁言 $minutes 分钟"
}
