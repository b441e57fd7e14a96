/*
 * Reads the post count and current sort from the view model and passes them, with a sort-selection
 * action, to the topic header.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.TopicHeaderItem(
    name: String,
    vm: TopicViewModel,
    onCompose: () -> Unit,
) {
    val count = vm.count
    val sort = vm.sort
    // Remembered per view model, so recomposition reuses one sort handler.
    val onSort = remember(vm) { SelectSortAction(vm) }
    ink.kuke.chat.feature.feed.TopicHeader(
        name,
        count,
        sort,
        onSort,
        onCompose,
    )
}
