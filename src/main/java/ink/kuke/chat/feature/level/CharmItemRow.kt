/*
 * Draws one charm ranking row: a rank badge, an avatar, a name that takes the leftover width, and
 * a right-aligned column with the charm value above a caption label. Tapping the rounded row opens
 * the user's page only when a user id exists.
 */
package ink.kuke.chat.feature.level

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/** 魅力榜行：名次 + 头像 + 用户名 + 魅力值；点击进入用户主页。 */
@Composable
internal fun CharmItemRow(item: CharmItem, nav: AppNav, type: KcType, colors: KcColors, label: String) {
  Row(
    Modifier
      .fillMaxWidth()
      .heightIn(min = 60.dp)
      .clip(RoundedCornerShape(12.dp))
      .clickable { item.user?.id?.let { nav.go(UserRoute(it)) } }
      .padding(horizontal = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    RankBadge(item.rank)
    // A missing user falls back to "?" for the avatar name and 0 for the avatar id.
    Avatar(item.user?.avatarUrl, item.user?.displayName ?: "?", item.user?.id ?: 0L, size = 40.dp)
    Text(item.user?.displayName ?: "已注销用户", modifier = Modifier.weight(1f).padding(start = 12.dp), color = colors.text, maxLines = 1, style = type.rowTitle)
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
      // %,d adds grouping separators for the default locale, so 1234567 shows as 1,234,567 in an
      // English locale.
      Text(String.format("%,d", item.charm), color = colors.text, fontWeight = FontWeight.W700, style = type.rowTitle)
      Text(label, color = colors.muted, style = type.caption)
    }
  }
}
