/*
 * Fills a lazy list item with the empty-feed view, passing the view model and ignoring the item
 * scope.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EmptyFeedItem(private val vm: FeedViewModel) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    EmptyFeed(vm)
  }
}
