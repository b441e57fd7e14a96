/*
 * Lazy-list item that draws an empty, full-width 24dp band in the panel color as a separator
 * between list entries.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors

internal class PostDividerItem(val colors: KcColors) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The Box has no content, so only its height and background make the band visible.
        Box(modifier = Modifier.height(24.dp).fillMaxWidth().background(colors.panel))
    }
}
