/*
 * Lazy-list retry row for a failed user load; retrying only increments reloadTick.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.model.User

class UsersRetryItem(
        private val state: Load<List<User>>,
        private val reloadTick: MutableState<Int>
) {
/**
 * state must be Load.Failed, or the cast throws when the item composes.
 */
val content: @Composable LazyItemScope.() -> Unit = {
    SectionRetry((state as Load.Failed).message) { reloadTick.value++ }
}
}
