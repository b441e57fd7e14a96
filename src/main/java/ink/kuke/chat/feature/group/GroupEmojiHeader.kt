/*
 * Renders a lazy-grid header that shows the group's emoji count, using the muted colour and group
 * text style from the given theme objects.
 */
package ink.kuke.chat.feature.group

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * As a composable function object that takes a LazyGridItemScope, an instance can be passed
 * wherever the grid expects item content.
 */
internal class GroupEmojiHeader(
    private val emojis: List<GroupEmoji>,
    private val type: KcType,
    private val colors: KcColors,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        Text(
            text = "本群表情 · ${emojis.size}",
            modifier = Modifier.padding(start = 6.dp, top = 4.dp, bottom = 4.dp),
            color = colors.muted,
            style = type.group,
        )
    }
}
