/*
 * Draws a centered placeholder column with a bookmark icon, a heading and a hint line, taking its
 * colors and text styles from the passed theme objects.
 */
package ink.kuke.chat.feature.space

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

@Composable
internal fun EmptyFavoritesItem(
    colors: KcColors,
    all: List<Message>,
    type: KcType,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 96.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        KcIcon(
            KcIcons.bookmark,
            tint = colors.subtle,
            size = 32.dp,
        )
        // The heading depends only on whether all is empty, so an empty list and a non-empty list
        // each get a different line; the hint below is the same in both cases.
        Text(
            if (all.isEmpty()) "还没有收藏的消息" else "这个分类下没有收藏",
            modifier = Modifier.padding(top = 10.dp),
            color = colors.text,
            style = type.rowTitle,
        )
        Text(
            "在聊天里长按消息，选择「收藏」，就会出现在这里。",
            modifier = Modifier.padding(top = 4.dp, start = 32.dp, end = 32.dp),
            color = colors.muted,
            style = type.caption,
        )
    }
}
