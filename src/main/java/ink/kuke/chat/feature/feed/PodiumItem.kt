/*
 * Builds the podium list item from the first three creators in state, or fewer if fewer exist.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun PodiumItem(
    state: CreatorsState,
    onOpen: (Long) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    Podium(items = state.items.take(3), onOpen = onOpen)
}
