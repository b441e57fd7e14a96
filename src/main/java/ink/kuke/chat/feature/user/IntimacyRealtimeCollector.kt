/*
 * Receives the realtime events that have already been filtered, and reloads the detail, history,
 * rules and cache slot for each one. This is the same loader call that the reload and refresh
 * actions make.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.realtime.RealtimeEvent
import ink.kuke.chat.feature.contacts.Load
import kotlinx.coroutines.flow.FlowCollector

/** 收到匹配好友事件 → 重新加载。 */
internal class IntimacyRealtimeCollector(
    private val detailState: MutableState<Load<FriendIntimacyDetail>>,
    private val graph: AppGraph,
    private val friendId: Long,
    private val historyState: MutableState<List<IntimacyHistoryDay>>,
    private val rulesState: MutableState<IntimacyRules>,
    private val cache: CacheSlot<IntimacySnapshot>,
) : FlowCollector<RealtimeEvent> {
  override suspend fun emit(event: RealtimeEvent) {
      // The event's payload is ignored. `silent = true` matches pull-to-refresh, whereas the
      // explicit reload passes false. Each `emit` suspends until the load returns, so upstream
      // waits meanwhile.
      loadIntimacy(
          detailState,
          graph,
          friendId,
          historyState,
          rulesState,
          cache,
          silent = true,
      )
  }
}
