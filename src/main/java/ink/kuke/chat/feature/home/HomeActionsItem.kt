/*
 * Renders one lazy-list header row with a title on the left and an accent-colored tappable label
 * on the right; tapping the label calls reshuffle on the HomeViewModel. The class implements the
 * composable (LazyItemScope, Int) -> Unit function type, so an instance can be passed wherever
 * such an item lambda is expected, and it ignores the scope and index.
 */
package ink.kuke.chat.feature.home

import androidx.compose.foundation.layout.Arrangement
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

internal class HomeActionsItem(private val colors: KcColors, private val model: HomeViewModel) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 22.dp, end = 16.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all width the label leaves free, which pushes the label
            // to the row's right end.
            Text("人气群聊", color = colors.text, style = KcTheme.type.title, modifier = Modifier.weight(1f))
            Text(
                "换一批",
                color = colors.accent,
                style = KcTheme.type.secondary,
                modifier = Modifier
                    .tap(scale = 0.94f) { model.reshuffle() }
                    .padding(8.dp),
            )
        }
    }
}
