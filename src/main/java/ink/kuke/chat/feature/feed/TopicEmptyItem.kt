/*
 * Wraps the empty-topic placeholder as a lazy list item, handing onCompose through unchanged.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.TopicEmptyItem(
    onCompose: () -> Unit,
) {
    ink.kuke.chat.feature.feed.TopicEmpty(onCompose)
}
