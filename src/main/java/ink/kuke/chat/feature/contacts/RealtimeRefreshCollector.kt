/*
 * Turns each incoming realtime event into a forced contacts reload, ignoring the event's content.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.realtime.RealtimeEvent
import kotlinx.coroutines.flow.FlowCollector

// Reloads the contact list on every realtime event it receives.
internal class RealtimeRefreshCollector(
    private val graph: AppGraph,
    private val friends: MutableState<Load<List<Friendship>>>,
    private val socialApi: SocialApi,
    private val friendsCache: CacheSlot<List<Friendship>>,
    private val pendingCache: CacheSlot<Int>,
) : FlowCollector<RealtimeEvent> {
  /**
   * Emit suspends until loadContacts returns, so the upstream collection waits for each reload
   * before delivering the next event.
   */
  override suspend fun emit(value: RealtimeEvent) {
    loadContacts(graph, friends, socialApi, friendsCache, pendingCache, true)
  }
}
