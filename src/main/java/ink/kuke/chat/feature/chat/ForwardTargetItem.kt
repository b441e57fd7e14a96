/*
 * Draws one row of the forward-target list for the conversation at the given index: an avatar, a
 * one-line name that takes the remaining width, and a group label for group chats. Tapping the row
 * calls onPick with the conversation id and the note text read at that moment, so no text is
 * captured when the row is composed.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.feature.selfchat.DeviceAvatar
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

class ForwardTargetItem(
    private val items: List<Conversation>,
    private val onPick: (Long, String) -> Unit,
    private val noteState: MutableState<String>,
    private val colors: KcColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val conv = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().clickable {
                onPick(conv.id, forwardTargetNote(noteState))
            }.padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (conv.isSelf) {
                DeviceAvatar(40.dp)
            } else {
                val peer = conv.directUser
                // Groups always show the conversation avatar; direct chats prefer the peer's
                // avatar and fall back to the conversation's when the peer or its URL is null.
                val avatarUrl = if (conv.isGroup) conv.avatarUrl else peer?.avatarUrl ?: conv.avatarUrl
                // The third argument is the peer's id, or the conversation id when there is no
                // peer.
                Avatar(avatarUrl, conv.name(), peer?.id ?: conv.id, size = 40.dp)
            }
            Text(
                text = conv.name(),
                style = KcTheme.type.rowTitle,
                color = colors.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 12.dp).weight(1f),
            )
            if (conv.isGroup) {
                Text("群聊", color = colors.subtle, style = KcTheme.type.caption)
            }
        }
    }
}
