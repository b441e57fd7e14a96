/*
 * Lazy-list header item that draws a fixed section title in the muted group style.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/** Header for the author's recent-posts lazy list. */
internal class PostsLabel(private val type: KcType, private val colors: KcColors) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Only start, top and bottom padding are set. The title is inset 16dp from the start edge,
        // with 16dp above and 8dp below, so it sits closer to the item after it.
        Text(
            "动态",
            color = colors.muted,
            style = type.group,
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp)
        )
    }
}
