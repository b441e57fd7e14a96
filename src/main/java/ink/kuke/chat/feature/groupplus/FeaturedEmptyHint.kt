/*
 * Renders the placeholder shown when a group has no featured messages: a star icon, a title line
 * and a hint line whose text depends on whether the viewer is staff. Colors and text styles come
 * from the theme objects passed in. The scope argument is never read; it only lets the hint be
 * invoked as a lazy list item.
 */
package ink.kuke.chat.feature.groupplus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

internal class FeaturedEmptyHint(
    private val colors: KcColors,
    private val type: KcType,
    private val staff: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 56.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            KcIcon(KcIcons.star, tint = colors.subtle, size = 34.dp)
            Text(
                "还没有精华消息",
                Modifier.padding(top = 10.dp),
                color = colors.text,
                style = type.rowTitle,
            )
            // Staff are told to long-press a message and choose the feature action. Everyone else
            // is told that group owners and admins can feature messages.
            Text(
                if (staff) "长按消息，选择「设为精华」。" else "群主和管理员可以把重要的消息设为精华。",
                Modifier.padding(top = 4.dp),
                color = colors.muted,
                style = type.caption,
            )
        }
    }
}
