/*
 * Draws the card-list header: a title that takes the remaining width through weight(1f), followed
 * by two sort chips. Each chip compares its key with vm.sort to choose its highlight, and tapping
 * it calls vm.selectSort with that key. The header keeps no state of its own, so the highlight
 * shows whatever vm.sort holds when it recomposes.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ink.kuke.chat.feature.feed.tap
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

// 「全部名片」header + 热度/最新切换（按 vm.sort 高亮）。
@Composable
internal fun LazyItemScope.TeamupCardsHeader(
    colors: KcColors,
    vm: TeamupViewModel,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("全部名片", Modifier.weight(1f), color = colors.text, style = KcTheme.type.title)
        // Only the keys "hot" and "latest" are compared with vm.sort and sent to selectSort. The
        // labels are for display. If vm.sort matches neither key, no chip is highlighted.
        listOf("hot" to "热度", "latest" to "最新").forEach { (k, label) ->
            val on = vm.sort == k
            // tap comes before padding(start = 4.dp), so the 4dp gap is also tappable. clip comes
            // before background, so the fill gets rounded corners, and the inner padding sits
            // inside the fill.
            Text(
                label,
                Modifier
                    .tap(scale = 0.94f) { vm.selectSort(k) }
                    .padding(start = 4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (on) colors.accentSoft else Color.Transparent)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = if (on) colors.accent else colors.subtle,
                style = KcTheme.type.secondary
            )
        }
    }
}
