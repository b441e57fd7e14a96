/*
 * Renders the empty state of an announcement list as a lazy-list item: a centered column holding
 * an icon, a title and a caption. Its colors and text styles all come from the passed theme
 * objects.
 */
package ink.kuke.chat.feature.space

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

/** List item shown when there are no announcements. */
@Composable
internal fun LazyItemScope.AnnouncementEmptyItem(
  colors: KcColors,
  type: KcType,
) {
        // Full width plus the 96 dp top padding moves the block down and lets horizontal centering
        // span the whole list width.
        Column(
            Modifier.fillMaxWidth().padding(top = 96.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          KcIcon(KcIcons.announcement, tint = colors.subtle, size = 32.dp)
          Text("暂无公告", color = colors.text, style = type.rowTitle, modifier = Modifier.padding(top = 10.dp))
          Text(
            "还没有发布任何公告，敬请期待～",
            color = colors.muted,
            style = type.caption,
            modifier = Modifier.padding(top = 4.dp),
          )
        }
}
