/*
 * Lazy-list item for the comments header that shows the post's comment count and writes the
 * hot-first sort choice straight back into the view model.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CommentsHeaderItem(val post: Post, val vm: PostViewModel) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        CommentsHeader(count = post.commentCount, hot = vm.hotFirst, onSortChange = remember(vm) {
            { hot: Boolean ->
                vm.hotFirst = hot
            }
        })
    }
}
