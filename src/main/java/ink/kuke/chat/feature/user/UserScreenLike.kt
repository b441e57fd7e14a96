/*
 * Sends a like for one user, then either stores the returned LikeState and bumps pulse, or shows
 * the error as a toast.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.contacts.ToastState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.likeUser(
    api: UserApi,
    userId: Long,
    like: MutableState<LikeState?>,
    pulse: MutableIntState,
    toast: ToastState,
) {
    runCatching { api.like(userId) }
        .onSuccess {
            like.value = it
            // Bumped on every success, even when the new LikeState equals the old one.
            pulse.intValue++
        }
        .onFailure { toast.show(userMessage(it)) }
}
