/*
 * Renders the badge wall header for one friend's intimacy detail as a lazy-list item. Each series
 * the header reports is passed to setDisplay, together with the scope, graph, toast, cache and the
 * three mutable states this item was given.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.contacts.Load
import ink.kuke.chat.feature.contacts.ToastState
import kotlinx.coroutines.CoroutineScope

internal class IntimacyBadgeWallItem(
    private val detail: FriendIntimacyDetail,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val friendId: Long,
    private val toast: ToastState,
    private val cache: CacheSlot<IntimacySnapshot>,
    private val detailState: MutableState<Load<FriendIntimacyDetail>>,
    private val historyState: MutableState<List<IntimacyHistoryDay>>,
    private val rulesState: MutableState<IntimacyRules>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Remembered so that the header gets the same lambda on each recomposition while the keyed
        // values stay equal. The three states are passed as holders, not values, so setDisplay
        // gets the live state objects.
        val onDisplay: (String) -> Unit = remember(scope, graph, friendId, toast, cache) {
            { series: String ->
                setDisplay(scope, graph, friendId, toast, detailState, historyState, rulesState, cache, series)
            }
        }
        BadgeWallHeader(detail, onDisplay)
    }
}
