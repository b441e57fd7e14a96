/*
 * Wraps an upstream event flow as a cold flow carrying one friend's intimacy updates.
 */
package ink.kuke.chat.feature.user

import ink.kuke.chat.core.realtime.RealtimeEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** `intimacy.updated` 事件按 friend_id 过滤。 */
class IntimacyFriendEventFlow(
    private val upstream: Flow<RealtimeEvent>,
    private val friendId: Long,
) : Flow<RealtimeEvent> {
  override suspend fun collect(collector: FlowCollector<RealtimeEvent>) {
    // Each `collect` builds a fresh filter around the caller's collector, so upstream is collected
    // once per collector.
    upstream.collect(IntimacyFriendEventFilter<RealtimeEvent>(collector, friendId))
  }
}
