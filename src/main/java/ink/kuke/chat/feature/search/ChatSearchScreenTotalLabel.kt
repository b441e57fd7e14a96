package ink.kuke.chat.feature.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * Header item showing how many results were found; a capped count gets a trailing "+".
 */
internal fun ChatSearchScreenTotalLabel(
    type: KcType,
    colors: KcColors,
    capped: MutableState<Boolean>,
    total: MutableState<Int>,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "\u5171 " + (if (capped.value) "${total.value}+" else total.value.toString()) + " \u6761\u7ed3\u679c",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = colors.subtle,
        style = type.caption,
    )
}
