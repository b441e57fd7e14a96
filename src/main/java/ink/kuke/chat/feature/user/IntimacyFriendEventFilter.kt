/*
 * Forwards only `intimacy.updated` events whose `friend_id` matches the given friend to the
 * wrapped collector, and drops everything else silently.
 */
package ink.kuke.chat.feature.user

import ink.kuke.chat.core.realtime.RealtimeEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

class IntimacyFriendEventFilter<T>(
    private val collector: FlowCollector<RealtimeEvent>,
    private val friendId: Long,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    val event = value as RealtimeEvent
    if (event.type != "intimacy.updated") return
    // A missing or non-primitive `friend_id` is dropped. A primitive such as 42 or "42" parses to
    // 42, but a JSON null yields no long.
    val friend = event.data["friend_id"] as? JsonPrimitive ?: return
    val id = friend.longOrNull
    if (id != null && id == friendId) {
        collector.emit(event)
    }
  }
}
