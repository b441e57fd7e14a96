/*
 * Reloads one conversation's featured list in response to realtime events, debounced so that a
 * burst of events causes a single reload. Each emitted event is checked by type and by
 * conversation id. A match cancels the job held in the shared pending reference and schedules a
 * new one. That job waits 300 ms and then calls loadFeaturedPage with clearBeforeLoad and refresh
 * both set.
 */
package ink.kuke.chat.feature.groupplus

import android.content.Context

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.realtime.RealtimeEvent

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

internal class FeaturedEventCollector(val conversationId: Long, val pending: Ref.ObjectRef<Job?>, val scope: CoroutineScope, val cache: CacheSlot<FeaturedSnapshot>, val items: MutableState<List<FeaturedItem>>, val loading: MutableState<Boolean>, val refreshing: MutableState<Boolean>, val loadingMore: MutableState<Boolean>, val api: GroupPlusApi, val total: MutableState<Int>, val hasMore: MutableState<Boolean>, val error: MutableState<String?>, val context: Context, val info: MutableState<PlusInfo?>) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(value: RealtimeEvent) {
        // Any event type other than these two yields false and is ignored.
        val matches = when (value.type) {
            "message.featured.updated", "group.plus.updated" -> {
                // Events without a readable conversation id apply to every conversation.
                val eventConversationId = (value.data["conversation_id"] as? JsonPrimitive)?.content?.toLongOrNull()
                eventConversationId == null || eventConversationId == conversationId
            }
            else -> false
        }
        if (matches) {
            // Cancelling the earlier job first makes events at 0, 100 and 200 ms end in one load,
            // at about 500 ms.
            pending.element?.cancel()
            pending.element = scope.launch { delay(300); loadFeaturedPage(cache, items, loading, refreshing, loadingMore, api, conversationId, total, hasMore, error, context, info, clearBeforeLoad = true, refresh = true) }
        }
    }
}
