package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.user.IntimacyCache

/**
 * Pull-to-refresh for the contacts tab: reloads contacts, then conversations,
 * then the intimacy cache, keeping [refreshing] set while it runs.
 */
internal suspend fun refreshAll(
  graph: AppGraph,
  refreshing: MutableState<Boolean>,
  friends: MutableState<Load<List<Friendship>>>,
  social: SocialApi,
  friendsCache: CacheSlot<List<Friendship>>,
  pendingCache: CacheSlot<Int>,
) {
  // Set before any loading so the indicator covers the whole sequence.
  refreshing.value = true
  // The steps run in order, so conversations and intimacy refresh only start after this call
  // returns.
  loadContacts(graph, friends, social, friendsCache, pendingCache, true)
  graph.conversations.refresh()
  IntimacyCache.refresh(graph)
  refreshing.value = false
}
