/*
 * Renders one user row of a search result list, with avatar, name, a handle line and an add-friend
 * button. Tapping the row opens that user's route. The button launches a coroutine that calls
 * social.sendFriendRequest and writes the outcome into friendResult under the user's id. On
 * success it also adds the id to pendingFriendIdsState. Because these states and workingState are
 * shared with the caller, every row reads them and recomposes from them to choose its label and
 * error line.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All state objects come from the caller, so a write made from one row is seen by every other row
 * that reads the same state.
 */
private class SearchFriendItem(
    private val items: List<User>,
    private val me: User?,
    private val friendResult: SnapshotStateMap<Long, String?>,
    private val friendIdsState: MutableState<Set<Long>>,
    private val pendingFriendIdsState: MutableState<Set<Long>>,
    private val nav: AppNav,
    private val type: KcType,
    private val colors: KcColors,
    private val coroutineScope: CoroutineScope,
    private val social: SocialApi,
    private val workingState: MutableState<Boolean>,
) {
    @Composable
    public operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val u = items[index]
        // When me is null, isMe is false and every row gets a button.
        val isMe = me?.id == u.id
        val status = friendResult[u.id]
        val isFriend = u.id in friendIdsState.value
        // A request counts as pending once it was sent, even before the pending set is refreshed
        val isPending = u.id in pendingFriendIdsState.value || status == "好友申请已发送"
        Column() {
            Row(Modifier.fillMaxWidth().clickable { nav.go(UserRoute(u.id)) }.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(url = u.avatarUrl, name = u.displayName, seed = u.id, size = 44.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(u.displayName, style = type.rowTitle, color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A non-blank bio takes precedence over the bot marker, so a bot with a bio
                    // shows only the bio.
                    Text("@${u.username}${when {
                        !u.bio.isNullOrBlank() -> " · ${u.bio}"
                        u.isBot -> " · 机器人"
                        else -> ""
                    }}", style = type.caption, color = colors.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The signed-in user's own row has no button.
                if (!isMe) {
                    Spacer(Modifier.width(8.dp))
                    val label = when {
                        isFriend -> "已是好友"
                        isPending -> "已申请"
                        else -> "加好友"
                    }
                    // The button is disabled while the user is a friend, while a request is
                    // pending, or while any row's request is in flight.
                    SmallButton(label = label, primary = !isFriend && !isPending, enabled = !isFriend && !isPending && !workingState.value, onClick = remember(coroutineScope, social, u) { { coroutineScope.launch {
                        // This check runs again inside the coroutine because a second tap can
                        // arrive before recomposition disables the button.
                        if (workingState.value) {
                            return@launch
                        }
                        workingState.value = true
                        // runCatching turns a thrown failure into a non-null value, so null means
                        // success.
                        val result = runCatching { social.sendFriendRequest(u.id) }.exceptionOrNull()
                        // A failure without a message falls back to the generic failure text.
                        friendResult[u.id] = if (result == null) "好友申请已发送" else result.message ?: "好友申请发送失败"
                        if (result == null) {
                            pendingFriendIdsState.value = pendingFriendIdsState.value + u.id
                        }
                        // The flag is cleared after both outcomes, since runCatching has already
                        // caught any failure.
                        workingState.value = false
                    } } })
                }
            }
            val s = status
            // Only failure messages are shown. The 72dp start inset is the 16dp row padding plus
            // the 44dp avatar plus the 12dp spacer, which lines the message up under the name.
            if (s != null && s != "好友申请已发送") {
                Text(s, style = type.caption, color = colors.danger, modifier = Modifier.padding(start = 72.dp, end = 16.dp, bottom = 8.dp))
            }
        }
    }
}
