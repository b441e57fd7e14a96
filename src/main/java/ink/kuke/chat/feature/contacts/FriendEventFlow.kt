package ink.kuke.chat.feature.contacts

import ink.kuke.chat.core.realtime.RealtimeEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Upstream realtime events filtered down to friend and group join request events.
internal class FriendEventFlow(
    private val upstream: Flow<RealtimeEvent>,
) : Flow<RealtimeEvent> {
  override suspend fun collect(collector: FlowCollector<RealtimeEvent>) {
    // Each collect starts its own upstream collection, with the filter wrapped around the given
    // collector.
    upstream.collect(FriendEventCollector(collector))
  }
}
