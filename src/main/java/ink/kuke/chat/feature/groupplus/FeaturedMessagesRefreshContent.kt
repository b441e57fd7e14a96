/*
 * Renders the featured-messages list inside a pull-to-refresh container. All list state lives in
 * MutableState objects passed in by the caller and shared with refreshFeaturedPage and
 * observeListEnd. Those helpers write the items, loading flags, total, hasMore, error and info,
 * and recomposition picks up the new values. The body shows one of three views: a loading text, an
 * error text with retry, or a list that starts with a quota card followed by either an empty hint
 * or the items with an optional loading-more footer.
 */
package ink.kuke.chat.feature.groupplus

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.chat.ReadOnlyActions
import ink.kuke.chat.feature.chat.StateText
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * FeaturedMessagesPage 的 PullToRefreshBox + LazyColumn 内容段。
 *
 * 下拉刷新容器：刷新调 [refreshFeaturedPage]；内容区为 4 态
 * （加载中/错误/空/列表）+ 尾部加载更多——翻页由 LaunchedEffect 触发 [observeListEnd]。
 */
internal class FeaturedMessagesRefreshContent(
    private val scope: CoroutineScope,
    private val api: GroupPlusApi,
    private val conversationId: Long,
    private val context: Context,
    private val cache: CacheSlot<FeaturedSnapshot>,
    private val refreshing: MutableState<Boolean>,
    private val items: MutableState<List<FeaturedItem>>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val total: MutableState<Int>,
    private val hasMore: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val info: MutableState<PlusInfo?>,
    private val staff: Boolean,
    private val onUpgrade: () -> Unit,
    private val colors: KcColors,
    private val type: KcType,
    private val actions: ReadOnlyActions,
    private val onJump: (Long) -> Unit,
    private val tick: MutableState<Int>,
    private val confirmRemove: MutableState<FeaturedItem?>,
) {
    /**
     * Invoked as a composable function so the caller can hold one instance and call it like a
     * plain composable.
     */
    @Composable
    operator fun invoke() {
        // The refresh runs in the caller's scope, not a composition-bound one, so leaving the
        // screen does not cancel a refresh already in progress.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { scope.launch { refreshFeaturedPage(cache, items, loading, refreshing, loadingMore, api, conversationId, total, hasMore, error, context, info) } },
            modifier = Modifier.fillMaxSize(),
        ) {
            val listState = rememberLazyListState()
            // 滚到末尾时加载下一页。
            LaunchedEffect(listState, items.value.size, hasMore.value) {
                // Because the effect is keyed on the list size and hasMore, the running observer
                // is cancelled and restarted after each appended page or hasMore change, so it
                // always sees current values.
                observeListEnd(listState, loading, loadingMore, hasMore, items, cache, refreshing, api, conversationId, total, error, context, info)
            }

            when {
                // The loading branch is checked before the error branch, so an empty list that is
                // both loading and in error shows the loading text; once items exist, reloads keep
                // the list visible.
                loading.value && items.value.isEmpty() -> StateText("正在加载…", Modifier.fillMaxWidth().padding(top = 80.dp))
                // Retry only increments tick and does not call the API directly.
                error.value != null && items.value.isEmpty() -> StateText(error.value!!, Modifier.fillMaxWidth().padding(top = 80.dp), true, onRetry = { tick.value++ })
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // 额度用量卡片。
                    item(key = "quota") {
                        // The quota card is always the first row, including when the list is
                        // empty.
                        FeaturedQuotaItem(staff, onUpgrade, info)(this)
                    }
                    if (items.value.isEmpty()) {
                        item(key = "empty") {
                            FeaturedEmptyHint(colors, type, staff)(this)
                        }
                    } else {
                        // Keying rows by item id keeps row identity across refreshes; LazyColumn
                        // rejects duplicate keys, so ids must be unique. Each row reads its item
                        // from items.value by index.
                        itemsIndexed(items.value, key = { _, it -> it.id }) { index, _ ->
                            FeaturedItemsContent(items.value, actions, staff, onJump, context, colors, confirmRemove)(this, index)
                        }
                        // The footer appears only while loadingMore is set and the list is not
                        // empty.
                        if (loadingMore.value) item(key = "more") { FeaturedLoadingItem(type, colors)(this) }
                    }
                }
            }
        }
    }
}
