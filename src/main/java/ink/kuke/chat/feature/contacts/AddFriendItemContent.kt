/*
 * Draws one row of a user list inside a lazy list: avatar, display name and @username, plus a
 * friend-request button on every row except the signed-in user's own. The caller passes in shared
 * state through the constructor: the friend and pending id sets, a per-user sending map and the
 * note text. Each recomposition reads that state, so the button's label and enabled flag follow
 * it. Tapping the row opens the user's profile, and tapping the button hands the state to
 * SendFriendRequestAction.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.background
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
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

import kotlinx.coroutines.CoroutineScope

private class AddFriendItemContent(
    private val items: List<User>,
    private val me: User?,
    private val colors: KcColors,
    private val nav: AppNav,
    private val friendIds: MutableState<Set<Long>>,
    private val pendingIds: MutableState<Set<Long>>,
    private val sending: SnapshotStateMap<Long, Boolean>,
    private val scope: CoroutineScope,
    private val social: SocialApi,
    private val toast: ToastState,
    private val type: KcType,
    private val note: MutableState<String>,
) {
    // 用户列表中的一行：头像、名称和用户名，非本人时附带加好友按钮
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie within items, or the lookup throws.
        val u = items[index]
        // With no signed-in user, no row counts as one's own, so every row shows the button.
        val isMe = me != null && u.id == me.id
        val isFriend = u.id in friendIds.value
        val isPending = u.id in pendingIds.value
        Row(
            Modifier.fillMaxWidth().background(colors.panel)
                .clickable { OpenUserProfileAction(nav, u)() }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(u.avatarUrl, u.displayName, u.id, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(u.displayName, color = colors.text, style = type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("@${u.username}", color = colors.muted, style = type.caption, maxLines = 1)
            }
            if (!isMe) {
                Spacer(Modifier.width(8.dp))
                // Friend is checked first, so an id that is in both sets shows the friend label.
                val label = when { isFriend -> "已是好友"; isPending -> "已申请"; else -> "加好友" }
                val enabled = !isFriend && !isPending
                // A missing sending entry counts as not sending, so the button is disabled only
                // while this user's entry is true.
                SmallButton(
                    label, primary = enabled,
                    enabled = enabled && sending[u.id] != true,
                    onClick = {
                        SendFriendRequestAction(sending, u, scope, social, note, toast, pendingIds)()
                    },
                )
            }
        }
    }
}
