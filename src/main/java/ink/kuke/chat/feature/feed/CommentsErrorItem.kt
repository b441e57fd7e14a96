/*
 * Lazy-list item that shows the comments error in a fixed-height box and retries by reloading
 * through the view model.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.dp

internal class CommentsErrorItem(val vm: PostViewModel) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // A null error shows as an empty message, and remember(vm) keeps one retry callback until
        // the view model changes.
        ErrorBox(message = vm.commentsError ?: "", onRetry = remember(vm) { LoadComments(vm) }, Modifier.fillMaxWidth().height(180.dp))
    }
}
