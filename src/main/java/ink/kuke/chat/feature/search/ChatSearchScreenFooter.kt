package ink.kuke.chat.feature.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * Footer item telling whether more results are loading, can be loaded or are exhausted.
 */
internal fun ChatSearchScreenFooter(
    type: KcType,
    colors: KcColors,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = if (loadingMore.value) "\u52a0\u8f7d\u4e2d\u2026"
        else if (hasMore.value) "\u4e0a\u6ed1\u52a0\u8f7d\u66f4\u591a" else "\u6ca1\u6709\u66f4\u591a\u4e86",
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        color = colors.subtle,
        textAlign = TextAlign.Center,
        style = type.caption,
    )
}
