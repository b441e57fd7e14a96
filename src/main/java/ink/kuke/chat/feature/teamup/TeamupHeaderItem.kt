/*
 * Renders a full-width header row in a lazy list: a title and caption stacked on the left, and a
 * tappable text on the right that calls vm.shuffle(). Its children are start-arranged and
 * vertically centered, with 16dp side padding, 18dp top padding and no bottom padding.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.feed.tap
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

// 头部标题与换一批。
@Composable
internal fun LazyItemScope.HeaderItem(colors: KcColors, vm: TeamupViewModel) =
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 0.dp),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title column all width left over after the action text, so the
        // action keeps its full size.
        Column(Modifier.weight(1f)) {
            Text("此刻值得认识的人", color = colors.text, style = KcTheme.type.title)
            Text("每次刷新都会重新计算", color = colors.subtle, style = KcTheme.type.caption)
        }
        // Padding follows tap in the chain, so the 8dp inset lies inside the region the tap
        // modifier covers.
        Text("换一批缘分", Modifier.tap(scale = 0.94f) { vm.shuffle() }.padding(8.dp), color = colors.accent, style = KcTheme.type.secondary)
    }
