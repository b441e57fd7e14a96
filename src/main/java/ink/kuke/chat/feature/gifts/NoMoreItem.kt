/*
 * Renders the end-of-list footer row with the same layout and styling as the loading footer, and
 * differs only in its fixed text.
 */
package ink.kuke.chat.feature.gifts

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

@Composable
internal fun LazyItemScope.NoMoreItem(
    type: KcType,
    colors: KcColors,
) {
    // Because the Text fills the width, the centred alignment places the caption in the middle of
    // the row.
    Text(
        "没有更多了",
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        color = colors.subtle,
        textAlign = TextAlign.Center,
        style = type.caption
    )
}
