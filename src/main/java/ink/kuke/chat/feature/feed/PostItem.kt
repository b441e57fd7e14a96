/*
 * Lazy-list item that renders the post as a flat PostCard and turns each card action into
 * navigation, a view-model call, or a flip of a MutableState flag owned by the caller, which
 * reacts to it. Pin, delete and edit are passed as null unless the post is the viewer's own, and
 * repost is null unless the moderation status is "approved". Each callback is remembered, so
 * recomposition reuses it rather than building a new lambda.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.PostLikesRoute
import ink.kuke.chat.ui.shell.TopicRoute
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcColors

internal class PostItem(val nav: AppNav, val vm: PostViewModel, val own: Boolean, val post: Post, val focus: FocusRequester, val sharing: MutableState<Boolean>, val viewer: MutableState<Pair<List<String>, Int>?>, val confirmDelete: MutableState<Boolean>, val editing: MutableState<Boolean>, val reposting: MutableState<Boolean>, val colors: KcColors) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        PostCard(post = post, actions = PostCardActions(onUser = remember(nav) {
            { id: Long ->
                nav.go(UserRoute(id))
            }
        }, onLike = remember(vm) { vm::toggleLike }, onComment = remember(scope) {
            {
                // The focus request is wrapped in runCatching, so a requester not yet attached to
                // a focus target fails quietly instead of throwing.
                requestFocusSafely(scope, focus)
            }
        }, onShare = remember {
            {
                sharing.value = true
            }
        }, onTopic = remember(nav) {
            { topic: String ->
                nav.go(TopicRoute(topic))
            }
        }, onImage = remember {
            { urls: List<String>, seed: Int ->
                viewer.value = Pair(urls, seed)
            }
        }, onPin = if (own) remember(vm) {
            {
                vm.togglePin()
            }
        } else null, onDelete = if (own) remember {
            {
                confirmDelete.value = true
            }
        } else null, onEdit = if (own) remember {
            {
                editing.value = true
            }
        } else null, onRepost = if (post.moderationStatus == "approved") remember {
            {
                reposting.value = true
            }
        } else null, onLikes = remember(nav, post) {
            {
                openPostLikes(nav, post)
            }
        }), flat = true) {
            // The trailing content slot builds a FriendRequestLabel and invokes it at once inside
            // the card.
            FriendRequestLabel(own = own, vm = vm, post = post, colors = colors)()
        }
    }

    private fun requestFocusSafely(scope: LazyItemScope, focusRequester: FocusRequester) {
        scope.runCatching { focusRequester.requestFocus() }
    }

    private fun openPostLikes(nav: AppNav, post: Post) {
        nav.go(PostLikesRoute(post.id))
    }
}
