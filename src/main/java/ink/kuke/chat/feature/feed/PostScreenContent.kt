/*
 * Renders the post detail screen as a composable object. It shows exactly one of: a deleted or
 * no-access notice, the private-post notice, a loading box, an error box with retry, or the loaded
 * post, and then lays any pending notice over it. The caller owns the MutableState flags for
 * refreshing, sharing, the image viewer, delete confirmation, editing and reposting. This class
 * sets only the refreshing flag itself and hands the rest to PostScreenBoxContent. Pull-to-refresh
 * reloads through vm.load and clears its indicator when vm.loading turns false.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.components.EmptyState
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Implements a composable function type, so callers invoke an instance like a lambda. Each call
 * reads vm state afresh, so recomposition follows the view model.
 */
internal class PostScreenContent(
    private val vm: PostViewModel,
    private val scope: CoroutineScope,
    private val me: User?,
    private val focus: FocusRequester,
    private val refreshing: MutableState<Boolean>,
    private val nav: AppNav,
    private val colors: KcColors,
    private val sharing: MutableState<Boolean>,
    private val viewer: MutableState<Pair<List<String>, Int>?>,
    private val confirmDelete: MutableState<Boolean>,
    private val editing: MutableState<Boolean>,
    private val reposting: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val post = vm.post
        // Branch order matters: gone wins over everything else. The spinner shows only while no
        // post is cached, so a reload of an already shown post keeps the content on screen.
        when {
            vm.gone -> EmptyState("这条动态已被删除，或者你没有权限查看")
            // A private post shows only to its author; signed out, me is null and is no author.
            post?.visibility == "private" && post.authorId != me?.id -> EmptyState("私密动态", "只有作者为权限内的好友可见")
            vm.loading && post == null -> LoadingBox()
            // remember(vm) keeps one retry reference for the same view model across
            // recompositions.
            post == null -> ErrorBox(vm.error ?: "加载失败", remember(vm) { vm::load })
            else -> {
                // imePadding 把底栏「顶」到键盘上方（评论时键盘弹起，输入栏不再被盖住）
                Column(Modifier.fillMaxSize().imePadding()) {
                    // 详情区下拉刷新（重载帖子）
                    PullToRefreshBox(
                        isRefreshing = refreshing.value,
                        onRefresh = {
                            refreshing.value = true
                            vm.load()
                            scope.launch {
                                // Cleared once vm.load has finished loading.
                                snapshotFlow { vm.loading }.first { !it }
                                // The pull indicator is driven only by this flag, not by
                                // vm.loading directly, so the first-load spinner never shows as a
                                // pull refresh.
                                refreshing.value = false
                            }
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        // Built and invoked at once with the box's scope as receiver, so its
                        // children can use alignment inside the refresh box.
                        PostScreenBoxContent(
                                post, me, vm, nav, colors, focus, sharing,
                                viewer, confirmDelete, editing, reposting,
                            )(this)
                    }
                    // 底部评论输入栏（固定，不随内容滚动）：仅作者或好友可发
                    if (post.authorId == me?.id || vm.isFriend(post.authorId)) CommentBar(vm, post, me?.avatarUrl, me?.displayName ?: "我", me?.id ?: 0L, focus)
                }
            }
        }
        // Drawn after the when in a full-size box, so the notice floats top-centre over whichever
        // state is shown.
        vm.notice?.let { n ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                Text(
                    n,
                    modifier = Modifier.padding(top = 8.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(colors.text.copy(alpha = 0.88f))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = colors.panel, style = KcTheme.type.secondary,
                )
            }
        }
    }
}
