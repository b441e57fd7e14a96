/*
 * Lazy-list item shown in place of comments, a fixed prompt in muted secondary text spanning the
 * full width on the panel background.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

internal class NoCommentsItem(val colors: KcColors) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The background is applied before the padding, so the panel color also fills the 32dp
        // around the text.
        Text(text = "还没有评论，来抢个沙发吧", style = KcTheme.type.secondary, color = colors.muted, modifier = Modifier.fillMaxWidth().background(colors.panel).padding(32.dp))
    }
}
