package ink.kuke.chat.feature.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * Summary line of a global search: total hits and the number of conversations they come from.
 */
internal fun ChatSearchScreenSummaryLine(
    summary: SearchSummary,
    type: KcType,
    colors: KcColors,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "\u5171 " + summary.total + " \u6761\u7ed3\u679c\uff0c\u6765\u81ea " + summary.items.size +
            " \u4e2a\u4f1a\u8bdd",
        modifier = Modifier.padding(16.dp),
        color = colors.subtle,
        style = type.caption,
    )
}
