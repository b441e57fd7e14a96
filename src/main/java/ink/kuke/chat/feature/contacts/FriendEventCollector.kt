package ink.kuke.chat.feature.contacts

import ink.kuke.chat.core.realtime.RealtimeEvent
import kotlinx.coroutines.flow.FlowCollector

// Passes on only events whose type starts with "friend" or "group.join_request".
internal class FriendEventCollector(
    private val collector: FlowCollector<RealtimeEvent>,
) : FlowCollector<RealtimeEvent> {
  override suspend fun emit(value: RealtimeEvent) {
    // The prefix match is case-sensitive, so any type beginning with "friend" passes, including
    // "friendship". All other events are dropped.
    if (value.type.startsWith("friend") || value.type.startsWith("group.join_request")) {
      collector.emit(value)
    }
  }
}
