/*
 * Lazy-list retry row for a failed message search; retrying only increments reloadTick.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ink.kuke.chat.feature.search.SearchSummary

class MessagesRetryItem(
        private val state: Load<SearchSummary>,
        private val reloadTick: MutableState<Int>
) {
/**
 * state must be Load.Failed, or the cast throws when the item composes.
 */
val content: @Composable LazyItemScope.() -> Unit = {
    SectionRetry((state as Load.Failed).message) { reloadTick.value++ }
}
}
