/*
 * Renders one row of a topic page's lazy list as a PostCard, indexed by position into items. Each
 * card action becomes one of three things: navigation, a TopicViewModel call, or a write to one of
 * four caller-owned MutableState holders for sharing, the image viewer, deletion and reposting.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.PostRoute
import ink.kuke.chat.ui.shell.TopicRoute
import ink.kuke.chat.ui.shell.UserRoute

/** 话题页列表项的内容 lambda（复用 [PostCard] 渲染话题下的帖子）。 */
internal class TopicItemContent(
    private val items: kotlin.collections.List<Post>,
    private val me: User?,
    private val nav: AppNav,
    private val vm: TopicViewModel,
    private val name: String, // 当前话题名
    private val sharing: MutableState<Post?>,
    private val viewer: MutableState<Pair<List<String>, Int>?>,
    private val deleting: MutableState<Post?>,
    private val reposting: MutableState<Post?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val post = items[i]
        val isMine = me?.id == post.authorId
        // animateItem is only reachable through the LazyItemScope receiver, hence with(scope).
        Box(with(scope) { Modifier.animateItem() }, contentAlignment = Alignment.TopStart) {
            // onDelete is supplied only when isMine holds, and onRepost only when moderationStatus
            // equals "approved". Otherwise each is passed as null.
            PostCard(
                post = post,
                actions = PostCardActions(
                    onUser = { userId -> nav.go(UserRoute(userId)) },
                    onLike = { vm.toggleLike(post) },
                    onComment = { nav.go(PostRoute(post.id)) },
                    onShare = { sharing.value = post },
                    // 点到的就是当前话题时不再跳转
                    onTopic = { topic -> if (topic != name) nav.go(TopicRoute(topic)) },
                    onImage = { urls, index -> viewer.value = urls to index },
                    onDelete = if (isMine) { { deleting.value = post } } else null,
                    onRepost = if (post.moderationStatus == "approved") { { reposting.value = post } } else null,
                    onOpen = { nav.go(PostRoute(post.id)) },
                ),
            )
        }
    }
}
