/*
 * An explicit reload action that runs the shared loader with `silent = false`, unlike the refresh
 * action and the realtime collector, which pass true.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.contacts.Load

/** 重新加载详情。 */
internal class IntimacyReloadAction(
    private val detailState: MutableState<Load<FriendIntimacyDetail>>,
    private val graph: AppGraph,
    private val friendId: Long,
    private val historyState: MutableState<List<IntimacyHistoryDay>>,
    private val rulesState: MutableState<IntimacyRules>,
    private val cache: CacheSlot<IntimacySnapshot>,
) {
  suspend operator fun invoke() {
    // This suspends until loading finishes, so callers must launch it from a coroutine. Its
    // results arrive through the passed states and cache slot.
    loadIntimacy(
        detailState,
        graph,
        friendId,
        historyState,
        rulesState,
        cache,
        silent = false,
    )
  }
}
