/*
 * Shows the posts under one hashtag topic: a header with the topic name and a compose button, then
 * a paged list that the view model's current state drives through skeleton, error, empty or loaded
 * branches, all inside pull-to-refresh. Scrolling to the footer calls loadMore, and a pull calls
 * refreshFeed. Four remembered local values each open an overlay while non-null and close it when
 * reset to null: the post being shared or edited, the image viewer urls with a start index, the
 * post awaiting delete confirmation, and the post replaying the repost animation. A short notice
 * from the view model floats at the top of the list.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.components.EmptyState
import ink.kuke.chat.ui.components.ErrorState
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcTheme

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/**
 * compose is the caller's handler for starting a new post. Both the header button and the
 * empty-state action call it. vm defaults to the ViewModel scoped to the current composition
 * owner.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TopicScreen(
    name: String,
    me: User,
    nav: AppNav,
    compose: () -> Unit,
    vm: TopicViewModel = viewModel()
) {
    val colors = KcTheme.colors

    // 转发分享面板状态
    var sharing by remember { mutableStateOf<Post?>(null) }
    // 图片大图预览：urls + 起始下标
    var viewer by remember { mutableStateOf<Pair<List<String>, Int>?>(null) }
    // 删除二次确认对话框：记住待删的 Post
    var deleting by remember { mutableStateOf<Post?>(null) }
    // 转发仪式回放：记住需要入场动画的 Post
    var reposting by remember { mutableStateOf<Post?>(null) }

    val list = vm.current
    val listState = rememberLazyListState()

    // Item 0 is the header and posts fill indices 1 to posts.size, so in the loaded branch the
    // last visible index reaches posts.size + 1 only when the footer is on screen; with 20 posts
    // that is index 21. distinctUntilChanged passes only changes, so resting at the bottom calls
    // loadMore once rather than on every frame. The filter drops the call while vm is not yet
    // loaded or is already loading. The effect restarts whenever list changes.
    LaunchedEffect(listState, list) {
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
                ?.let { it >= list.posts.size + 1 } == true
        }
            .distinctUntilChanged()
            .filter { it && vm.loaded && !vm.loading }
            .collect { vm.loadMore() }
    }

    PullToRefreshBox(
        isRefreshing = list.refreshing,
        onRefresh = vm::refreshFeed,
        modifier = Modifier.fillMaxSize().background(colors.list)
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The fixed string key keeps the header's item identity separate from the post-id keys
            // and the branch item keys below.
            item(key = "topic-head") {
                Column(Modifier.padding(bottom = 2.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "#",
                            style = KcTheme.type.body.copy(
                                color = colors.accent,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        Text(
                            name,
                            style = KcTheme.type.screenTitle.copy(
                                color = colors.text,
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    androidx.compose.material3.TextButton(onClick = compose) {
                        Text("发动态，用 #$name# 参与话题")
                    }
                }
            }
            when {
                // Branches are tried in order. The skeleton shows only until the first load
                // finishes. The full-screen error shows only when no posts are held. The empty
                // state shows only after a finished load returned nothing. An error while posts
                // are already present falls through to the list and appears in the footer instead.
                list.loading && !list.loaded -> {
                    items(3, key = { "skeleton-$it" }) {
                        SkeletonCard()
                    }
                }
                list.error != null && list.posts.isEmpty() -> {
                    item(key = "topic-error") {
                        ErrorState(message = list.error, onRetry = vm::refreshFeed)
                    }
                }
                list.loaded && list.posts.isEmpty() -> {
                    item(key = "topic-empty") {
                        EmptyState(title = "还没有这个话题的动态", message = "发一条，带上 #$name#。", actionLabel = "发动态", onAction = compose)
                    }
                }
                else -> {
                    // Keys come from post ids, so ids must be unique within posts, because
                    // LazyColumn throws on duplicate keys.
                    items(
                        list.posts,
                        key = { p: Post -> p.id }
                    ) { post ->
                        val isMine = post.user.id == me.id
                        // Only the card whose id equals reposting's id gets the repost animation,
                        // and the animation's end callback clears reposting so it plays once. Edit
                        // opens the same actions sheet as share, and delete sets deleting to open
                        // the confirmation dialog. Both callbacks are null for posts whose author
                        // id differs from me.id.
                        PostCard(
                            post = post,
                            isMine = isMine,
                            modifier = if (post.id == reposting?.id) Modifier.repostCeremony { reposting = null } else Modifier,
                            onLike = { vm.likePost(post) },
                            caption = post.repostCaption,
                            originalPostId = post.originalPostId,
                            onBlockAuthor = { vm.blockUser(post.user) },
                            onReport = { vm.reportPost(post, it) },
                            onShare = { sharing = post },
                            onAuthorClick = { nav.openAuthor(post.user) },
                            onOriginalClick = { post.originalPostId?.let(nav::openPost) },
                            onViewImages = { urls, idx -> viewer = urls to idx },
                            onHashtagClick = { tag -> nav.openTopic(tag) },
                            onDelete = if (isMine) {
                                { deleting = post }
                            } else {
                                null
                            },
                            onEdit = if (isMine) {
                                { sharing = post }
                            } else {
                                null
                            }
                        )
                    }
                    item(key = "topic-footer") {
                        when {
                            list.loadingMore -> LoadingMore()
                            // This footer error appears when posts are already shown. Its retry
                            // calls refreshFeed rather than loadMore, so it reloads the feed
                            // instead of repeating the failed page.
                            list.error != null -> ErrorState(message = list.error, onRetry = vm::refreshFeed)
                            else -> LoadEndMark(endReached = list.endReached)
                        }
                    }
                }
            }
        }
        // 操作反馈短提示
        vm.notice?.let { msg ->
            Text(
                msg,
                style = KcTheme.type.secondary,
                color = colors.panel,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(colors.text.copy(alpha = 0.88f))
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            )
        }
    }

    // 转发分享面板
    sharing?.let { src ->
        PostActionsSheet(
            post = src,
            onDismiss = { sharing = null },
            onEdit = {
                vm.editRemark(src, it)
                reposting = src.copy(repostReaction = src.id)
            },
            onRepost = {
                vm.shareRepost(src, it)
                // 转发成功 → 入场仪式 + 置顶提示
                if (it == PostActionsStore.Mode.Repost) {
                    // The card compares only ids, so setting reposting to this copy is what marks
                    // the post to animate. An edit marks it the same way, while modes other than
                    // Repost only call shareRepost, with no animation or notice.
                    reposting = src.copy(repostReaction = src.id)
                    vm.showNotice("已转发")
                }
            }
        )
    }

    // 图片大图预览弹层
    viewer?.let { (imgs, start) ->
        ImageViewerDialog(urls = imgs, initialIndex = start, onDismiss = { viewer = null })
    }

    // 删除二次确认对话框
    deleting?.let { p ->
        AlertDialog(onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = { vm.deletePost(p); deleting = null }) { Text("删除", color = colors.danger) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("取消", color = colors.text2) } },
            title = { Text("删除这条动态？") },
            text = { Text("删除后无法恢复。") })
    }
}
