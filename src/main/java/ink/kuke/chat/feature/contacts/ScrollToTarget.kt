/*
 * A suspend callback that moves the list to the item at index target at once, with no scroll
 * animation.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

private class ScrollToTarget(
    private val listState: LazyListState,
    private val target: Int,
): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.scrollToItem(target)
    }
}
