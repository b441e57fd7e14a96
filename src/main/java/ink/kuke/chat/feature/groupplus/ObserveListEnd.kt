/*
 * Requests the next featured page once the list has been scrolled close to its end.
 */
package ink.kuke.chat.feature.groupplus

import android.content.Context

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import ink.kuke.chat.core.data.CacheSlot

/**
 * A new page is loaded only when no load is running, hasMore is true and the last visible index is
 * within two of the end. For example, with 20 items, index 18 or 19 triggers a load that keeps the
 * existing list. An empty list reads as index 0 and passes the check.
 */
internal suspend fun observeListEnd(listState: LazyListState, loading: MutableState<Boolean>, loadingMore: MutableState<Boolean>, hasMore: MutableState<Boolean>, items: MutableState<List<FeaturedItem>>, cache: CacheSlot<FeaturedSnapshot>, refreshing: MutableState<Boolean>, api: GroupPlusApi, conversationId: Long, total: MutableState<Int>, error: MutableState<String?>, context: Context, info: MutableState<PlusInfo?>) = snapshotFlow {
        listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    }
        .collect { lastVisibleIndex -> if (!loading.value && !loadingMore.value && hasMore.value && lastVisibleIndex >= items.value.size - 2) loadFeaturedPage(cache, items, loading, refreshing, loadingMore, api, conversationId, total, hasMore, error, context, info, clearBeforeLoad = false) }
