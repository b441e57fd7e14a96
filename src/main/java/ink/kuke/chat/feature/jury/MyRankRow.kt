/*
 * Draws the current user's leaderboard entry as one rounded, accent-tinted card inside a lazy
 * list. The only content is a single text line, built from the entry's rank, points and optional
 * vote count and coloured from the theme passed in.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/** Ranking list item with the current user's rank, points and, when known, vote count. */
@Composable
internal fun LazyItemScope.MyRankRow(me: LeaderboardItem, colors: KcColors, type: KcType) {
    // Clip comes before background so the soft accent fill takes the rounded corners, and padding
    // comes after it so the inset sits inside the fill.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.accentSoft).padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null votes value drops the whole vote segment. Rank 3, points 120 and votes 5 give
        // "我的名次：第 3 名 · 120 风纪值 · 投了 5 票", and with votes null the text ends at 风纪值.
        Text(
            text = "我的名次：第 ${me.rank} 名 · ${me.points} 风纪值" + (me.votes?.let { " · 投了 $it 票" } ?: ""),
            color = colors.accent,
            style = type.rowTitle,
        )
    }
}
