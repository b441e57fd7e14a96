/*
 * Packages a featured-message action for one item as a no-argument function, so it can be passed
 * wherever a plain callback is expected.
 */
package ink.kuke.chat.feature.groupplus

import android.content.Context

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.data.CacheSlot

import kotlinx.coroutines.CoroutineScope

internal class FeaturedMessagesPageAction(val scope: CoroutineScope, val items: MutableState<List<FeaturedItem>>, val api: GroupPlusApi, val conversationId: Long, val item: FeaturedItem, val loading: MutableState<Boolean>, val refreshing: MutableState<Boolean>, val cache: CacheSlot<FeaturedSnapshot>, val loadingMore: MutableState<Boolean>, val total: MutableState<Int>, val hasMore: MutableState<Boolean>, val error: MutableState<String?>, val info: MutableState<PlusInfo?>, val context: Context, val selection: MutableState<FeaturedItem?>) : () -> Any? {
    /**
     * Passes every captured field unchanged to runFeaturedPageAction and returns its result, so
     * each call acts on the same item and the same shared state.
     */
    override fun invoke(): Any? = runFeaturedPageAction(scope, items, api, conversationId, item, loading, refreshing, cache, loadingMore, total, hasMore, error, info, context, selection)
}
