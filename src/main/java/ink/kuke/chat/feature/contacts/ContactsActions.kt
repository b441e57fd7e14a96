/*
 * Lays out one row of three equal-width entry cards in the contacts list, each navigating to its
 * own route when tapped. Only the notification card takes live data: a subtitle built from
 * pendingCount and a count read from pendingRequestCount.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.AddFriendRoute
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.BlocksRoute
import ink.kuke.chat.ui.shell.NotificationsRoute

/** Notification / block / discovery entries - one design primitive, three doors. */
@Composable
fun LazyItemScope.ContactsActions(pendingCount: Int?, nav: AppNav, pendingRequestCount: State<Int>) {
  // Each card gets weight(1f), so the three split the row's width evenly after the two 8 dp gaps.
  Row(
    Modifier
      .fillMaxWidth()
      .padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // "–" while the pending count is not known yet.
    val pendingBadge = pendingCount?.let { if (it > 0) "$it 条待处理" else "暂无待处理" } ?: "– 条待处理"
    // With pendingCount = 3 the subtitle reads "3 条待处理" and with 0 it reads "暂无待处理". Reading
    // pendingRequestCount.value here makes this composable recompose when that count changes.
    EntryCard(
      KcIcons.bell, "通知中心", pendingBadge, Color(0xFF1F6BFF),
      pendingRequestCount.value, Modifier.weight(1f),
    ) { nav.go(NotificationsRoute) }
    // Passes a fixed 0 where the notification card passes its live count.
    EntryCard(
      KcIcons.shield, "临时会话屏蔽", "管理屏蔽", Color(0xFF6B7385),
      0, Modifier.weight(1f),
    ) { nav.go(BlocksRoute) }
    EntryCard(
      KcIcons.userPlus, "找人", "加好友 / 加群", Color(0xFF12A679),
      0, Modifier.weight(1f),
    ) { nav.go(AddFriendRoute) }
  }
}
