/*
 * Mutes a member for a preset number of minutes, stores the returned member and reports the
 * preset's label.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState

internal suspend fun muteForDuration(
    api: UserApi,
    conversationId: Long?,
    userId: Long,
    minutes: Long,
    label: String,
    memberState: MutableState<GroupMember?>,
    message: MutableState<String?>,
) {
    // A null conversation id throws here.
    val updated = api.setMute(conversationId!!, userId, minutes)
    memberState.value = updated
    message.value = "已禁言 $label"
}
