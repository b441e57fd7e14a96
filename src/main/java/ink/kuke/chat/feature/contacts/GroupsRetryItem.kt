/*
 * Lazy-list retry row for a failed group load; retrying only increments reloadTick.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class GroupsRetryItem(
        private val state: Load<List<GroupInfo>>,
        private val reloadTick: MutableState<Int>
) {
/**
 * state must be Load.Failed, or the cast throws when the item composes.
 */
val content: @Composable LazyItemScope.() -> Unit = {
    SectionRetry((state as Load.Failed).message) { reloadTick.value++ }
}
}
