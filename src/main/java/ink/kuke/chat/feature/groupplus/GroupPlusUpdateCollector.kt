/*
 * Filters realtime events and reloads the group's plans only for Plus updates that name this
 * conversation.
 */
package ink.kuke.chat.feature.groupplus

import ink.kuke.chat.core.realtime.RealtimeEvent
import ink.kuke.chat.feature.settings.Loader
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonPrimitive

// 仅当广播是本群的 Plus 变更时重拉套餐。
internal class GroupPlusUpdateCollector(
    private val conversationId: Long,
    private val loader: Loader<Pair<PlusPlans, PlusInfo>?>,
) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(value: RealtimeEvent) {
        if (value.type != "group.plus.updated") return
        // The id counts only as a JSON primitive whose content parses as a Long. For example, "42"
        // matches conversation 42, while a missing key or non-numeric text gives null and skips
        // the reload.
        val cid = (value.data as Map<*, *>)["conversation_id"] as? JsonPrimitive
        if (cid?.content?.toLongOrNull() == conversationId) loader.load()
    }
}
