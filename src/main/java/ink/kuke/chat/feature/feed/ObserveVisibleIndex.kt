/*
 * Turns scrolling into a stream of the last visible row index and feeds each value to a collector
 * that decides on loading more.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

internal suspend fun observeVisibleIndex(
    listState: LazyListState,
    list: PostList,
    vm: TopicViewModel,
) {
    // An empty layout yields 0, so the collector still gets a value.
    snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
        .collect(TopicLoadMoreCollector(list, vm))
}
