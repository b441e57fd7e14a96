/*
 * Lazy-list item that shows HistoryCard for the history days. Reading history.value in invoke
 * makes it recompose whenever that state changes.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class IntimacyHistoryItem(
    private val history: MutableState<List<IntimacyHistoryDay>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        HistoryCard(history.value)
    }
}
