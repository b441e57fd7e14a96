/*
 * Lifts a member's mute by sending a null duration, then stores the returned member and confirms.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState

internal suspend fun unmuteMember(
    api: UserApi,
    conversationId: Long?,
    userId: Long,
    memberState: MutableState<GroupMember?>,
    message: MutableState<String?>,
) {
    val updated = api.setMute(conversationId!!, userId, null)
    memberState.value = updated
    message.value = "已解除禁言"
}
