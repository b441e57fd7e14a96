package ink.kuke.chat.feature.search

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Watches the last visible row index and loads the next page once the list is scrolled near its end.
 */
internal class ChatSearchScreenLoadMoreCollector(
    private val rows: List<ChatSearchRow>,
    private val global: Boolean,
    private val filter: SearchFilter?,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val nextBefore: MutableState<Long>,
    private val api: ChatSearchApi,
    private val conversationId: Long,
    private val input: MutableState<String>,
    private val category: MutableState<String?>,
    private val senderId: MutableState<Long?>,
    private val dateFrom: MutableState<String?>,
    private val dateTo: MutableState<String?>,
    private val hits: MutableState<List<SearchHit>>,
    private val error: MutableState<String?>,
) : FlowCollector<Int> {
    /**
     * value is the last visible row index. With 20 rows, index 16 or higher triggers a load. With
     * fewer than four rows the bound is negative, so every emission, even 0, triggers one. rows is
     * fixed at construction.
     */
    override suspend fun emit(value: Int) {
        // Start fetching when one of the last four rows becomes visible
        if (value >= rows.size - 4) {
            loadMore(
                global, filter, scope, loading, loadingMore, hasMore, nextBefore, api, conversationId,
                input, category, senderId, dateFrom, dateTo, hits, error
            )
        }
    }
}
