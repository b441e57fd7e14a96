/*
 * Callable for a comment's reply action that sets the comment as the reply target in the view
 * model, then requests focus, ignoring any failure.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.FocusRequester

internal class ReplyToComment(val vm: PostViewModel, val scope: LazyItemScope, val focus: FocusRequester) : (PostComment) -> Unit {

    override fun invoke(c: PostComment) {
        vm.replyTo = c
        requestFocusSafely(focus)
    }

    fun requestFocusSafely(focusRequester: FocusRequester) {
        scope.runCatching { focusRequester.requestFocus() }
    }
}
