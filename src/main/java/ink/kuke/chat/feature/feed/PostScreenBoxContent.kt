/*
 * Builds the post screen body as one lazy column that shows the post, a comments header, one
 * comment-state section and a closing divider, in that fixed order. The view model supplies
 * threads, comments and the comment error. The screen's dialog and mode flags (sharing, viewer,
 * confirmDelete, editing, reposting) are passed unchanged to the post item. The comment section
 * shows an error, an empty placeholder, or one row per thread.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors

/** [PostScreen] 的 `androidx.compose.foundation.layout.Box` 主体内容（正文 + 评论列表）。 */
internal class PostScreenBoxContent(
    private val post: Post,
    private val me: User?,
    private val vm: PostViewModel,
    private val nav: AppNav,
    private val colors: KcColors,
    private val focus: FocusRequester,
    private val sharing: MutableState<Boolean>,
    private val viewer: MutableState<Pair<List<String>, Int>?>,
    private val confirmDelete: MutableState<Boolean>,
    private val editing: MutableState<Boolean>,
    private val reposting: MutableState<Boolean>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(p1: BoxScope) {
        // This is false whenever no user is signed in, because me is null.
        val isAuthor = me != null && post.authorId == me.id
        val threads = vm.threads
        LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(0.dp)) {
            item(key = "post") {
                PostItem(nav, vm, isAuthor, post, focus, sharing, viewer, confirmDelete, editing, reposting, colors)(this)
            }
            item(key = "comments-head") {
                CommentsHeaderItem(post, vm)(this)
            }
            when {
                // The error row appears only when loading failed and no comments are held, so an
                // error with comments already loaded still shows the thread rows.
                vm.commentsError != null && vm.comments.isEmpty() ->
                    item(key = "comments-error") {
                        CommentsErrorItem(vm)(this)
                    }
                // This tests threads rather than comments, so a non-empty comment list that yields
                // no threads still shows the empty placeholder.
                threads.isEmpty() ->
                    item(key = "comments-empty") {
                        NoCommentsItem(colors)(this)
                    }
                else ->
                    items(
                        count = threads.size,
                        key = { index -> "c-${threads[index].root.id}" },
                        contentType = { null },
                    ) { index ->
                        val thread = threads[index]
                        // Rows are keyed by each thread's root comment id, so two threads sharing
                        // a root id would give duplicate keys. The remembered author and reply
                        // handlers are rebuilt only when nav, or vm plus this item scope, change.
                        ThreadView(
                            thread = thread, model = vm, post = post, currentUserId = me?.id,
                            onAuthorClick = remember(nav) { OpenUserRoute(nav) },
                            onReply = remember(vm, this) { ReplyToComment(vm, this, focus) },
                        )
                    }
            }
            // The divider closes the list in every comment state.
            item(key = "tail") {
                PostDividerItem(colors)(this)
            }
        }
    }
}
