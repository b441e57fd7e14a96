/*
 * Renders one conversation as a selectable row, sharing a MutableState that holds the chosen
 * conversation id. Each row compares its own id against that state, so a tap on one row highlights
 * it and the row that was selected before loses its highlight.
 */
package ink.kuke.chat.feature.group

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

/** Conversation picker row inside the share-card sheet; tapping a row makes it the share target. */
@Composable
internal fun LazyItemScope.ShareCardSheetItem(
    items: List<Conversation>,
    colors: KcColors,
    target: MutableState<Long?>,
    index: Int,
) {
    val conv = items[index]
    // Selection is matched by id, not by object, so a rebuilt list keeps the mark on the same
    // conversation; a null target marks no row.
    val isTarget = target.value == conv.id
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (isTarget) colors.accentSoft else Color.Transparent)
            .clickable(onClick = remember(conv) { { target.value = conv.id } })
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val dm = conv.directUser
        // Direct chats prefer the other user's avatar and fall back to the conversation's own;
        // groups, and chats with no direct user, always use the conversation avatar.
        val avUrl = if (conv.isGroup || dm == null) conv.avatarUrl
        else dm.avatarUrl ?: conv.avatarUrl
        // The third argument takes the direct user's id when there is one, else the conversation
        // id.
        Avatar(avUrl, conv.name(), dm?.id ?: conv.id, size = 40.dp)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(conv.name(), style = KcTheme.type.rowTitle, color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                if (conv.isGroup) "群聊 · ${conv.memberCount} 人" else "联系人",
                style = KcTheme.type.caption,
                color = colors.subtle,
            )
        }
        // Only the selected row shows the check icon.
        if (isTarget) KcIcon(KcIcons.check, tint = colors.accent, size = 20.dp)
    }
}
