/*
 * Sends one user a friend request with the current note text and reports the outcome as a toast.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendFriendRequestAction(
    private val sending: SnapshotStateMap<Long, Boolean>,
    private val user: User,
    private val scope: CoroutineScope,
    private val social: SocialApi,
    private val note: MutableState<String>,
    private val toast: ToastState,
    private val pendingIds: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching, so the in-progress flag is visible immediately, before the network
        // call starts.
        sending[user.id] = true
        scope.launch {
            runCatching {
                social.sendFriendRequest(user.id, note.value)
            }.onSuccess {
                // Assigns a new set instead of mutating the old one, so the state change is
                // observed.
                pendingIds.value = pendingIds.value + user.id
                toast.show("好友申请已发送")
            }.onFailure {
                toast.show(userMessage(it))
            }
            // Runs after either outcome, so the in-progress flag is always cleared.
            sending.remove(user.id)
        }
    }
}
