/*
 * Builds one feed card. It takes the post at index and works out which actions this viewer may
 * use. Each callback is wrapped in a remembered lambda bound to that post, and the lambdas go to
 * PostCard inside an animated box. Actions that are only for the owner, or only for approved
 * posts, are passed as null when they are not allowed.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * 单条动态卡片：按 post 与对应回调 remember 各个动作，交给 [PostCard]。
 */
@Composable
fun LazyItemScope.PostFeedItem(
    index: Int,
    items: List<Post>,
    meId: Long?,
    onOpenPost: (Long) -> Unit,
    onUser: (Long) -> Unit,
    vm: FeedViewModel,
    onShare: (Post) -> Unit,
    onTopic: (String) -> Unit,
    onImage: (List<String>, Int) -> Unit,
    onDelete: (Post) -> Unit,
    onEdit: (Post) -> Unit,
    onRepost: (Post) -> Unit,
    onLikes: (Long) -> Unit,
) {
    // index must fall within items, or this throws.
    val post = items[index]
    // A null meId means no post counts as the viewer's own.
    val isMine = meId != null && post.authorId == meId
    // Keyed on the callback and the post, so the lambda is rebuilt only when one of them changes
    // and stays the same instance across other recompositions.
    val openPostAction = remember(onOpenPost, post) { { onOpenPost(post.id) } }
    val likeToggleAction = remember(vm, post) { { vm.toggleLike(post) } }
    val openPostDetailAction = remember(onOpenPost, post) { { onOpenPost(post.id) } }
    val shareAction = remember(onShare, post) { { onShare(post) } }
    // 以下三项只对本人发的动态提供
    val pinAction = if (isMine) remember(vm, post) { { vm.togglePin(post) } } else null
    val deleteAction = if (isMine) remember(onDelete, post) { { onDelete(post) } } else null
    val editAction = if (isMine) remember(onEdit, post) { { onEdit(post) } } else null
    // 只有审核通过的动态可以转发
    val repostAction = if (post.moderationStatus == "approved") remember(
        onRepost,
        post,
    ) { { onRepost(post) } } else null
    val likesAction = remember(onLikes, post) { { onLikes(post.id) } }
    Box(modifier = Modifier.animateItem(), contentAlignment = Alignment.TopStart) {
        // The arguments are positional, so their order must match the PostCardActions constructor.
        PostCard(
            post,
            PostCardActions(
                openPostAction,
                onUser,
                likeToggleAction,
                openPostDetailAction,
                shareAction,
                onTopic,
                onImage,
                pinAction,
                deleteAction,
                editAction,
                repostAction,
                likesAction,
            ),
        )
    }
}
