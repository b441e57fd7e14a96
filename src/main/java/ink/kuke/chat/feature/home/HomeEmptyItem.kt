/*
 * Renders a full-width muted message as the list's empty-state item, as a composable
 * (LazyItemScope, Int) -> Unit that ignores its scope and index.
 */
package ink.kuke.chat.feature.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

internal class HomeEmptyItem(private val colors: KcColors) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        // Padding comes after fillMaxWidth, so it insets the text inside the full row width.
        Text(
            "暂时还没有可推荐的公开群聊",
            color = colors.muted,
            style = KcTheme.type.secondary,
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
        )
    }
}
