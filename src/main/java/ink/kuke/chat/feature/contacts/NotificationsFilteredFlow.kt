package ink.kuke.chat.feature.contacts

import ink.kuke.chat.core.realtime.RealtimeEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotificationsFilteredFlow(
    private val source: Flow<RealtimeEvent>,
) : Flow<RealtimeEvent> {

    override suspend fun collect(collector: FlowCollector<RealtimeEvent>) {
        // Forwards relation changes and plaintext messages or revokes whose conversation id is
        // zero or negative; every other event is dropped.
        source.collect { value ->
            val shouldForward = when (value) {
                is RealtimeEvent.PlaintextMessage -> value.conversationId <= 0L
                is RealtimeEvent.RelationChanged -> true
                is RealtimeEvent.PlaintextRevoke -> value.conversationId <= 0L
                else -> false
            }
            if (shouldForward) {
                // A slow collector suspends the source here.
                collector.emit(value)
            }
        }
    }
}
