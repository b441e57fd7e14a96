/*
 * Draws a list header row with a title and a tappable link; tapping sets the shared hallOpen state
 * to true, and the link's text follows the view model's creatorTotal.
 */
package ink.kuke.chat.feature.home

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.feature.feed.tap
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

internal class HallTitleItem(
    private val colors: KcColors,
    private val vm: HomeViewModel,
    private val hallOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 22.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title fill the width the link does not use, pushing the link to
            // the row's end.
            Text(
                "大佬入住",
                modifier = Modifier.weight(1f),
                color = colors.text,
                style = KcTheme.type.title,
            )
            // A positive total is appended after a space, so 12 adds " 12"; zero or a negative
            // total shows the bare label.
            val label = if (vm.creatorTotal > 0) {
                "查看全部 " + vm.creatorTotal
            } else {
                "查看全部"
            }
            Text(
                text = label,
                modifier = Modifier
                    .tap(scale = 0.94f) { hallOpen.value = true }
                    .padding(8.dp),
                color = colors.accent,
                style = KcTheme.type.secondary,
            )
        }
    }
}
