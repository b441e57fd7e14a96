/*
 * Fetches a user's posts and stores them as Load.Ready on success. On failure only a toast is
 * shown, and posts keeps whatever value it already had.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.contacts.Load
import ink.kuke.chat.feature.contacts.ToastState

internal suspend fun loadPosts(
    api: UserApi,
    userId: Long,
    posts: MutableState<Load<List<ProfilePost>>>,
    toast: ToastState
) {
    runCatching { api.posts(userId) }
        .onSuccess { posts.value = Load.Ready(it) }
        .onFailure { toast.show(it.userMessage()) }
}
