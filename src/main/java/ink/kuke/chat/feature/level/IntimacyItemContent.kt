/*
 * Draws one row of the intimacy board for the item at a given index. The row shows a rank badge,
 * the friend's avatar, a name and level column, and a right-aligned intimacy value with an
 * optional gain for today. Tapping the row runs an IntimacyOpenAction that navigates to that
 * friend's intimacy route.
 */
package ink.kuke.chat.feature.level

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * Item content of the intimacy board: rank, avatar, name with level line,
 * and the intimacy value with today's gain.
 */
internal class IntimacyItemContent(
    private val items: List<IntimacyItem>,
    private val nav: AppNav,
    private val type: KcType,
    private val colors: KcColors,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // items[i] throws if i is out of range, so the caller must pass an index within the list.
        val item = items[i]
        // Rows without a friend are skipped.
        val friend = item.friend ?: return
        // Keyed on nav and friend, the action is created once and reused across recompositions
        // until either changes, so clickable gets a stable handler.
        val onClick = remember(nav, friend) {
            IntimacyOpenAction(nav, friend)
        }
        // Clipping before clickable keeps the ripple inside the 12 dp rounded shape. Padding after
        // clickable leaves the padded edge tappable too.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 64.dp)
                .clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RankBadge(item.rank)
            Avatar(url = friend.avatarUrl, name = friend.displayName, seed = friend.id, size = 40.dp)
            // weight(1f) gives this column the leftover width, which pushes the value column to
            // the right edge.
            Column(
                Modifier.weight(1f).padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = friend.displayName,
                    color = colors.text,
                    style = type.rowTitle,
                    maxLines = 1,
                )
                // Example: level 3, name "Pal" and a 5-day streak build "Lv.3 Pal · 连续 5 天". A
                // blank name and a zero streak give just "Lv.3".
                Text(
                    text = buildString {
                        append("Lv.${item.level}")
                        if (item.levelName.isNotBlank()) append(" ${item.levelName}")
                        if (item.streakDays > 0) append(" · 连续 ${item.streakDays} 天")
                    },
                    color = colors.muted,
                    style = type.caption,
                    maxLines = 1,
                )
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                // "%,d" groups digits with the default locale's separator, so 12345 becomes 12,345
                // in an English locale.
                Text(
                    text = "%,d".format(item.intimacy),
                    color = colors.text,
                    fontWeight = FontWeight.W700,
                    style = type.rowTitle,
                )
                // The gain line appears only for a positive gain. Zero or negative values hide it.
                if (item.todayGained > 0) {
                    Text(
                        text = "今天 +${item.todayGained}",
                        color = colors.ok,
                        style = type.caption,
                    )
                }
            }
        }
    }
}
