/*
 * Builds the list's footer item, a full-width 48dp box that centres either a loading spinner or an
 * end-of-list caption.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcTheme

internal fun CreatorsHallLoadingFooter(
    state: CreatorsState,
): @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxWidth().height(48.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Loading is checked first, so the spinner wins over the caption; if neither case holds,
        // the box stays empty but keeps its height.
        when {
            state.loadingMore -> LoadingBox(Modifier.size(28.dp))
            // Example: hasMore false with four items shows the caption, but with three items
            // nothing shows.
            !state.hasMore && state.items.size > 3 -> Text(
                "已经到底了",
                color = KcTheme.colors.subtle,
                style = KcTheme.type.caption,
            )
        }
    }
}
