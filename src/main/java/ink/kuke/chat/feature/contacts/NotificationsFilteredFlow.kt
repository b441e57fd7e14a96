/*
 * Wraps a realtime event flow and passes on only events outside any conversation. Message creation
 * and recall events are forwarded only when their conversation_id is not positive, every event
 * type starting with "friend" is forwarded, and all other events are dropped.
 */
package ink.kuke.chat.feature.contacts

import ink.kuke.chat.core.realtime.RealtimeEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

class NotificationsFilteredFlow(
    private val source: Flow<RealtimeEvent>,
) : Flow<RealtimeEvent> {

    override suspend fun collect(collector: FlowCollector<RealtimeEvent>) {
        source.collect { value ->
            val shouldForward = when {
                // A missing or non-numeric conversation_id reads as 0, so that message is
                // forwarded, while id 42 is not.
                value.type == "message.created" -> conversationIdOf(value) <= 0L
                value.type.startsWith("friend") -> true
                value.type == "message.recalled" -> conversationIdOf(value) <= 0L
                else -> false
            }
            if (shouldForward) {
                collector.emit(value)
            }
        }
    }
}

/** The event's conversation_id, 0 when it carries none. */
private fun conversationIdOf(event: RealtimeEvent): Long =
    (event.data["conversation_id"] as? JsonPrimitive)?.longOrNull ?: 0L
