/*
 * A pull-to-refresh action that wraps one silent load between setting and clearing the refreshing
 * flag. It shares the same detail, history, rules and cache targets as the other loaders.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.contacts.Load

/** 下拉刷新：标记 refreshing 并重新加载。 */
internal class IntimacyRefreshAction(
    private val refreshing: MutableState<Boolean>,
    private val detailState: MutableState<Load<FriendIntimacyDetail>>,
    private val graph: AppGraph,
    private val friendId: Long,
    private val historyState: MutableState<List<IntimacyHistoryDay>>,
    private val rulesState: MutableState<IntimacyRules>,
    private val cache: CacheSlot<IntimacySnapshot>,
) {
  suspend operator fun invoke() {
    // The flag is set before the load suspends, so it stays true for the whole load.
    refreshing.value = true
    // This uses the same arguments and `silent = true` as the realtime collector, so a pull and an
    // incoming event start identical loads.
    loadIntimacy(
        detailState,
        graph,
        friendId,
        historyState,
        rulesState,
        cache,
        silent = true,
    )
    refreshing.value = false
  }
}
