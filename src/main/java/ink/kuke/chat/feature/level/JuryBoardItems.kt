/*
 * Renders a jury leaderboard as rows inside a lazy list, as an extension the caller invokes from a
 * LazyColumn's content block. Each entry shows a rank badge, an avatar or placeholder, a name with
 * a tier and vote caption, and a right-aligned points total. The viewer's own entry is
 * highlighted, and tapping an entry that has a user navigates to that user's page through AppNav.
 */
package ink.kuke.chat.feature.level

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.jury.LeaderboardItem
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

// One row per jury leaderboard entry; anonymous entries are not clickable.
internal fun LazyListScope.juryBoardItems(
    items: List<LeaderboardItem>,
    colors: KcColors,
    nav: AppNav,
    type: KcType,
) {
    items(items) { item ->
        val user = item.user
        // Clip comes before background and clickable, so both the highlight and the press ripple
        // follow the rounded corners. Padding comes last, so it sits inside the tappable area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (item.me) colors.accentSoft else Color.Transparent)
                .clickable(enabled = user != null) { user?.let { nav.go(UserRoute(it.id)) } }
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RankBadge(item.rank)
            // A null user marks an anonymous entry. The placeholder circle matches the 40dp avatar
            // size, so the name columns of all rows line up.
            if (user != null) {
                Avatar(user.avatarUrl, user.displayName, user.id, 40.dp)
            } else {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(colors.panelMuted),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("匿", color = colors.muted, style = type.caption)
                }
            }
            // weight(1f) gives this column all the width left over, which pushes the points column
            // to the row's end edge.
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                // The viewer's own row always shows the fixed self label, even when a user is
                // present. Other rows fall back to the anonymous label only when there is no user.
                val name = if (item.me) "我" else user?.displayName ?: "匿名委员"
                Text(name, color = colors.text, maxLines = 1, style = type.rowTitle)
                // listOfNotNull drops a missing tier name or vote count. For example, votes = 3
                // with a tier gives "tier · 3 票", and if both are missing the caption line is
                // empty.
                val meta = listOfNotNull(
                    juryTierName(item.tier),
                    item.votes?.let { "$it 票" },
                ).joinToString(" · ")
                Text(meta, color = colors.muted, maxLines = 1, style = type.caption)
            }
            Column(horizontalAlignment = Alignment.End) {
                // "%,d" adds grouping separators in the default locale, so 12345 becomes "12,345"
                // in English locales. It needs points to be an integer type, or format throws.
                Text(
                    "%,d".format(item.points),
                    color = colors.text,
                    fontWeight = FontWeight.W700,
                    style = type.rowTitle,
                )
                Text("风纪值", color = colors.muted, style = type.caption)
            }
        }
    }
}
