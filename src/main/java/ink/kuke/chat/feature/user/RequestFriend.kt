/*
 * Sends a friend request for userId and sets isPending only on success before toasting; on failure
 * the flag is left unchanged and the error's user message is toasted.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.contacts.SocialApi
import ink.kuke.chat.feature.contacts.ToastState

/** 发送好友申请，成功后标记为待处理。 */
internal suspend fun requestFriend(
    api: SocialApi,
    userId: Long,
    toast: ToastState,
    isPending: MutableState<Boolean>,
) {
    runCatching { api.sendFriendRequest(userId) }
        .onSuccess {
            isPending.value = true
            toast.show("好友申请已发送")
        }.onFailure { toast.show(it.userMessage()) }
}
