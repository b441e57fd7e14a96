/*
 * Renders a juror leaderboard with Jetpack Compose, where a LazyListScope extension emits one
 * RankItem row per LeaderboardItem in the order the list already has. Each row styles itself from
 * the item's rank, its `me` flag, an optional user, the tier and an optional vote count, using the
 * passed-in theme colours and type.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

// One row per ranked juror; the top three ranks get their own colours.
private fun LazyListScope.leaderboardItems(
    items: List<LeaderboardItem>,
    colors: KcColors,
    type: KcType,
) {
    // Rows are built by index with no sorting, so the caller's list order is the on-screen order.
    items(items.size) { i -> RankItem(colors, items[i], type) }
}

// One ranked juror: rank, avatar, name with tier and vote count, then points.
@Composable
internal fun RankItem(colors: KcColors, item: LeaderboardItem, type: KcType) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (item.me) colors.accentSoft else colors.panel)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            item.rank.toString(),
            style = type.title,
            color = when (item.rank) {
                1 -> colors.star
                2 -> colors.muted
                3 -> colors.warn
                else -> colors.subtle
            },
            modifier = Modifier.width(36.dp),
        )
        val u = item.user
        // With no user, a 36dp placeholder circle keeps the columns aligned with rows that have
        // avatars.
        if (u != null) {
            Avatar(u.avatarUrl, u.displayName, u.id, size = 36.dp)
        } else {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(colors.panelMuted),
                contentAlignment = Alignment.Center,
            ) { Text("匿", color = colors.muted, style = type.caption) }
        }
        Column(
            Modifier.weight(1f).padding(horizontal = 10.dp),
        ) {
            Text(
                if (item.me) "我" else (u?.displayName ?: "匿名委员"),
                color = colors.text,
                style = type.rowTitle,
                maxLines = 1,
            )
            // A blank tier or null votes is dropped: tier blank and votes 5 gives "5 票", and
            // neither gives an empty caption.
            val sub = listOfNotNull(
                tierLabel(item.tier).takeIf { it.isNotBlank() }?.let { "${it}委员" },
                item.votes?.let { "$it 票" },
            ).joinToString(" · ")
            Text(sub, color = colors.muted, style = type.caption)
        }
        Text(item.points.toString(), style = type.title, color = colors.text)
    }
}
