package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState

// A blank title is sent as null, which clears it
internal suspend fun UserApi.saveTitle(
    conversationId: Long?,
    userId: Long,
    titleText: MutableState<String>,
    member: MutableState<GroupMember?>,
    message: MutableState<String?>,
) {
    // A null conversationId throws here, before any request.
    member.value = setTitle(conversationId!!, userId, titleText.value.trim().takeIf { it.isNotEmpty() })
    // Whitespace-only text reports cleared, matching the null sent above.
    message.value = if (titleText.value.isBlank()) "群头衔已清除" else "群头衔已更新"
}
