/*
 * Switches a group member between the admin and member roles and stores the updated member.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState

internal suspend fun toggleAdmin(
    api: UserApi,
    conversationId: Long?,
    userId: Long,
    member: GroupMember,
    memberState: MutableState<GroupMember?>,
    message: MutableState<String?>,
) {
    // Any role other than "admin" becomes "admin".
    val updated = api.setRole(conversationId!!, userId, if (member.role == "admin") "member" else "admin")
    memberState.value = updated
    // Reads the role from before the update, so the message names the change just made.
    message.value = if (member.role == "admin") "已取消管理员" else "已设为管理员"
}
