/*
 * Holds the theme's type and colors so that its Content extension can draw the empty-state message
 * as one lazy-list item.
 */
package ink.kuke.chat.feature.level

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/** The "榜上还没有人" empty-state block. */
internal class BoardListEmptyItem(private val type: KcType, private val colors: KcColors) {
    @Composable
    fun LazyItemScope.Content() {
        // The text fills the full width and is center-aligned, so it sits horizontally centered 64
        // dp below the item's top edge, in muted color and secondary style.
        Text(
            "榜上还没有人", Modifier.fillMaxWidth().padding(top = 64.dp),
            color = colors.muted, textAlign = TextAlign.Center, style = type.secondary,
        )
    }
}
