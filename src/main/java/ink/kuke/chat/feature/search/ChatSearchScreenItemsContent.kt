/*
 * Builds an indexed list-item lambda that reads items[index]. A Header becomes a muted text label,
 * and a Hit becomes a HitRow whose tap opens that hit's chat. The index must be within items.
 */
package ink.kuke.chat.feature.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * Renders one result row: a group header or a tappable hit.
 */
internal fun ChatSearchScreenItemsContent(
    items: List<ChatSearchRow>,
    type: KcType,
    colors: KcColors,
    keyboard: SoftwareKeyboardController?,
    nav: AppNav,
    conversationId: Long,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    when (val row = items[index]) {
        is ChatSearchRow.Header -> Text(
            text = row.label,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            color = colors.muted,
            style = type.group,
        )
        is ChatSearchRow.Hit -> {
            // Keyed on keyboard, nav, row and conversationId, so the click handler is rebuilt only
            // when one of them changes. The row here is always a Hit, which keeps the handler's
            // cast from throwing.
            val onClick = remember(keyboard, nav, row, conversationId) {
                ChatSearchScreenOpenHit(keyboard, nav, row, conversationId)
            }
            // The row passes its inner hit data plus the prepared handler, which hides the
            // keyboard and then navigates.
            HitRow(row.hit, onClick)
        }
    }
}
