/*
 * Wraps refreshContactsAction as a no-argument function object that holds every value it needs, so
 * callers can invoke it later without supplying arguments.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import kotlinx.coroutines.CoroutineScope

// Synthetic adapter for a lambda — the lambda's logic lives in its tail call.
internal class RefreshContactsAction(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val refreshing: MutableState<Boolean>,
    private val friends: MutableState<Load<List<Friendship>>>,
    private val social: SocialApi,
    private val friendsCache: CacheSlot<List<Friendship>>,
    private val pendingCache: CacheSlot<Int>,
) : Function0<Any?> {
  /**
   * Forwards the stored values unchanged and returns whatever refreshContactsAction returns, typed
   * as Any?.
   */
  override fun invoke(): Any? =
      refreshContactsAction(scope, graph, refreshing, friends, social, friendsCache, pendingCache)
}
