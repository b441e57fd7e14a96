/*
 * Builds the feed screen: a title bar with search and notifications, a section tab bar, and either
 * the creators hall or a post list with a floating compose button. FeedScreen gets a FeedViewModel
 * stored under the key "feed", starts it and loads it once, and refreshes the notification unread
 * count, showing the cached count first. Callbacks from the post list only set nullable state
 * holders, and each non-null holder shows its overlay (image viewer, share, edit, repost, delete
 * dialog) until that overlay clears it. PostFeed reads model.current and asks the model for more
 * posts as the user scrolls near the end. Navigation always goes through LocalAppNav routes.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.feature.contacts.SocialApi
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcLargeTitle
import ink.kuke.chat.ui.components.UnreadBadge
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.ComposePostRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.LocalBottomBarSpace
import ink.kuke.chat.ui.shell.NotificationsRoute
import ink.kuke.chat.ui.shell.PostLikesRoute
import ink.kuke.chat.ui.shell.PostRoute
import ink.kuke.chat.ui.shell.SearchRoute
import ink.kuke.chat.ui.shell.TopicRoute
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

/**
 * 动态页：大标题栏（搜索 + 通知 + 未读角标），分段栏，
 * 帖子流 + 右下角发布按钮（创作者分段显示创作者馆），
 * 筛选栏（最新 / 热门 + 话题），点帖子进详情，点用户进主页。
 */
@Composable
fun FeedScreen(graph: AppGraph) {
    val c = KcTheme.colors
    val nav = LocalAppNav.current
    // The key and factory make the same FeedViewModel instance come back on every recomposition
    // within the owner, built from the graph only the first time.
    val model: FeedViewModel = viewModel(
        key = "feed",
        factory = viewModelFactory { initializer { FeedViewModel(graph) } },
    )
    // The session flow is collected only while the lifecycle is active; when there is no session,
    // me is null and the post list gets null-safe defaults.
    val session by graph.session.session.collectAsStateWithLifecycle()
    val me = session?.user

    // 查看大图 / 分享 / 删除确认 / 编辑 / 转发弹层
    var viewer by remember { mutableStateOf<Pair<List<String>, Int>?>(null) }
    var sharePost by remember { mutableStateOf<Post?>(null) }
    var deletePost by remember { mutableStateOf<Post?>(null) }
    var editPost by remember { mutableStateOf<Post?>(null) }
    var repostPost by remember { mutableStateOf<Post?>(null) }
    // 通知未读徽标：先用缓存值，再从接口刷新
    val pendingSlot = remember(graph) { graph.screenCache.slot<Int>("contacts.pending") }
    // With nothing cached the count starts at 0, which hides the badge because it only shows for
    // counts above zero.
    var pending by remember { mutableStateOf(pendingSlot.get() ?: 0) }
    // The Unit key runs this once per entry into composition: start comes before ensureLoaded,
    // then one notifications request is made; runCatching swallows a failure and the cached count
    // stays in place.
    LaunchedEffect(Unit) {
        model.start()
        model.ensureLoaded()
        runCatching { SocialApi(graph.api).notifications(1) }
            .onSuccess {
                // Both the state and the cache are updated, so the next visit starts from this
                // fresh count.
                pending = it.unreadCount
                pendingSlot.put(it.unreadCount)
            }
    }
    // 提示条显示一段时间后自动消失
    LaunchedEffect(model.notice) {
        if (model.notice != null) {
            delay(2600)
            model.notice = null
        }
    }

    // 列表上滑收起、下滑展开发布按钮
    var fabExpanded by remember { mutableStateOf(true) }
    // remember without keys keeps a single connection for the whole screen; it writes fabExpanded
    // through the captured state.
    val connection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // A 6 px threshold in each direction ignores small jitter; a negative y means the
                // content is moving up, which collapses the button, and a positive y expands it
                // again. Returning Offset.Zero consumes nothing, so the list still scrolls
                // normally.
                if (available.y < -6f) {
                    fabExpanded = false
                } else if (available.y > 6f) {
                    fabExpanded = true
                }
                return Offset.Zero
            }
        }
    }

    Column(Modifier.fillMaxSize().background(c.list)) {
        // 大标题栏：标题靠左 + 搜索 / 通知右上（带未读角标）
        KcLargeTitle(
            title = "动态",
            actions = {
                FeedIconAction(KcIcons.search, "搜索") { nav.go(SearchRoute) }
                Box {
                    FeedIconAction(KcIcons.bell, "通知") { nav.go(NotificationsRoute) }
                    if (pending > 0) {
                        UnreadBadge(
                            count = pending,
                            modifier = Modifier.align(Alignment.TopEnd).padding(top = 4.dp, end = 2.dp),
                        )
                    }
                }
            },
        )

        // 内容区：分段栏 + 帖子流（创作者分段显示创作者馆）
        SectionBar(section = model.section, onSelect = model::selectSection)

        // weight(1f) gives this box all the height left under the title and section bars;
        // nestedScroll sees scrolls from whichever list is inside it.
        Box(Modifier.weight(1f).fillMaxWidth().nestedScroll(connection)) {
            // The creators section gets neither the filter bar nor the compose button.
            if (model.section == FeedSection.Creators) {
                CreatorsHall(
                    model.creators,
                    model::retry,
                    model::refresh,
                    model::loadMore,
                    { nav.go(UserRoute(it)) },
                )
            } else {
                PostFeed(
                    model = model,
                    userId = me?.id,
                    userName = me?.displayName ?: "",
                    userAvatar = me?.avatarUrl,
                    onCompose = { nav.go(ComposePostRoute) },
                    onOpen = { nav.go(PostRoute(it)) },
                    onUser = { nav.go(UserRoute(it)) },
                    onTopic = { nav.go(TopicRoute(it)) },
                    onImages = { urls, idx -> viewer = urls to idx },
                    onShare = { sharePost = it },
                    onDelete = { deletePost = it },
                    onEdit = { editPost = it },
                    onRepost = { repostPost = it },
                    onLikes = { nav.go(PostLikesRoute(it)) },
                )
                // The button is placed after PostFeed in the same Box, so it draws above the list;
                // the extra bottom padding of LocalBottomBarSpace keeps it clear of the bottom
                // bar.
                ExtendedFloatingActionButton(
                    text = { Text("发布") },
                    icon = { KcIcon(KcIcons.plus, c.onFill, size = 20.dp) },
                    onClick = { nav.go(ComposePostRoute) },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
                        .padding(bottom = LocalBottomBarSpace.current),
                    expanded = fabExpanded,
                    containerColor = c.fill,
                    contentColor = c.onFill,
                )
            }
            // The toast is the last child of the box, so it covers the list and the button in both
            // sections.
            if (model.notice != null) {
                Text(
                    model.notice.orEmpty(),
                    modifier = Modifier
                        .align(Alignment.TopCenter).padding(top = 8.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(c.text.copy(alpha = 0.88f))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = c.panel,
                    style = KcTheme.type.secondary,
                )
            }
        }
    }
    // The overlays come after the Column, so they draw on top of the screen; each one sets its own
    // state back to null when it is dismissed.
    viewer?.let { (urls, idx) -> ImageViewer(urls, idx) { viewer = null } }
    sharePost?.let { p ->
        ShareSheet(graph, "分享动态", postShareText(p), postShareCard(p)) { sharePost = null }
    }
    // On save the sheet closes first, then the edited post replaces the old one in the model,
    // without reloading the whole feed.
    editPost?.let { target ->
        EditPostSheet(graph, target, { editPost = null }) { updated ->
            editPost = null; model.replace(updated)
        }
    }
    // A repost adds a new post, so the feed is refreshed to fetch it; setting notice also starts
    // the 2600 ms timer that hides the toast.
    repostPost?.let { target ->
        RepostSheet(graph, target, { repostPost = null }) {
            repostPost = null
            model.notice = "已转发到你的动态"
            model.refresh()
        }
    }
    // The post is deleted only by the confirm button; cancel, the confirm button and dismissing
    // the dialog all clear deletePost.
    deletePost?.let { target ->
        AlertDialog(
            onDismissRequest = { deletePost = null },
            confirmButton = {
                TextButton(onClick = { model.delete(target); deletePost = null }) {
                    Text("删除", color = c.danger)
                }
            },
            dismissButton = { TextButton(onClick = { deletePost = null }) { Text("取消") } },
            title = { Text("删除这条动态？") },
            text = { Text("删除后无法恢复。") },
        )
    }
}

/** 大标题栏右上角的图标按钮。 */
@Composable
private fun FeedIconAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    val c = KcTheme.colors
    // The 44 dp box gives a larger touch target around the 22 dp icon.
    Box(
        modifier = Modifier.size(44.dp).tap(scale = 0.9f, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        KcIcon(icon, c.text, contentDescription = label, size = 22.dp)
    }
}

/* ======================= 内容区：分段 + 帖子流 ======================= */

@Composable
private fun SectionBar(section: FeedSection, onSelect: (FeedSection) -> Unit) {
    val c = KcTheme.colors
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).height(44.dp),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // There is one tab for each FeedSection entry, in declaration order; the active tab is
            // the one equal to the current section.
            FeedSection.entries.forEach { s ->
                val active = s == section
                Column(
                    Modifier.fillMaxHeight().tap(scale = 0.95f, onClick = { onSelect(s) }),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Bottom,
                ) {
                    // weight(1f) lets the label take the free height, which pushes the indicator
                    // to the bottom of the 44 dp row.
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        if (s == FeedSection.Creators) {
                            KcIcon(KcIcons.sparkles, c.accent, Modifier.padding(end = 4.dp), size = 16.dp)
                        }
                        // 分段文字
                        Text(
                            s.label,
                            color = if (active) c.text else c.muted,
                            fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold,
                            style = KcTheme.type.rowTitle,
                        )
                    }
                    // The indicator is always laid out and only turns transparent when inactive,
                    // so tab sizes stay the same when the selection changes.
                    Box(
                        Modifier.width(26.dp).height(3.dp).clip(RoundedCornerShape(2.dp))
                            .background(if (active) c.fill else Color.Transparent),
                    )
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.border))
    }
}

@Composable
private fun PostFeed(
    model: FeedViewModel,
    userId: Long?,
    userName: String,
    userAvatar: String?,
    onCompose: () -> Unit,
    onOpen: (Long) -> Unit,
    onUser: (Long) -> Unit,
    onTopic: (String) -> Unit,
    onImages: (List<String>, Int) -> Unit,
    onShare: (Post) -> Unit,
    onDelete: (Post) -> Unit,
    onEdit: (Post) -> Unit,
    onRepost: (Post) -> Unit,
    onLikes: (Long) -> Unit,
) {
    val c = KcTheme.colors
    val s = model.current
    val listState = rememberLazyListState()
    // Keying on s restarts the collector whenever the state object changes, so it always compares
    // against the current post count. Index 0 is the composer item, so with 20 posts the last post
    // is item 20; when the last visible index reaches 18 (18 >= 20 - 2), loadMore runs. With no
    // visible items the index falls back to 0, which also meets the condition while there are two
    // or fewer posts.
    LaunchedEffect(listState, s) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { last -> if (last >= s.posts.size - 2) model.loadMore() }
    }
    Column(Modifier.fillMaxSize()) {
        FilterBar(model, onTopic)
        PullToRefreshBox(
            isRefreshing = s.refreshing,
            onRefresh = model::refresh,
            modifier = Modifier.weight(1f),
        ) {
            // The order of the branches matters: the spinner shows only before the first load
            // completes, and the error box shows only when there are no posts, so an error with
            // posts already loaded still shows the list.
            when {
                s.loading && !s.loaded -> LoadingBox()
                s.error != null && s.posts.isEmpty() -> ErrorBox(s.error.orEmpty(), model::retry)
                // The empty message sits inside a LazyColumn so pull-to-refresh still has a
                // scrollable child to drag.
                s.loaded && s.posts.isEmpty() -> LazyColumn(Modifier.fillMaxSize()) {
                    item { EmptyFeed(model) }
                }
                else -> {
                    val bottomSpace = LocalBottomBarSpace.current
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 96.dp + bottomSpace),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // 顶部发布入口条
                        item(key = "composer") {
                            // A missing user id is passed as 0L.
                            ComposerEntry(userName, userId ?: 0L, userAvatar, onCompose)
                        }
                        // Each post's id is used as its item key, and the content type comes from
                        // PostFeedItemContentType over the same list.
                        items(
                            s.posts.size,
                            key = PostFeedItemKey({ it.id }, s.posts),
                            contentType = PostFeedItemContentType(PostFeedDefaultContentType, s.posts),
                        ) { i ->
                            PostFeedItem(
                                i, s.posts, userId, onOpen, onUser, model, onShare, onTopic,
                                onImages, onDelete, onEdit, onRepost, onLikes,
                            )
                        }
                        item(key = "footer") {
                            // When neither loadingMore nor the end of the list applies, the footer
                            // is empty.
                            when {
                                s.loadingMore -> Box(Modifier.fillMaxWidth().padding(14.dp), contentAlignment = Alignment.Center) {
                                    Text("加载中…", style = KcTheme.type.caption, color = c.muted)
                                }
                                !s.hasMore -> Box(Modifier.fillMaxWidth().padding(14.dp), contentAlignment = Alignment.Center) {
                                    Text("— 没有更多了 —", style = KcTheme.type.caption, color = c.subtle)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 筛选栏：最新 / 热门 切换 + 话题横滑。 */
@Composable
private fun FilterBar(model: FeedViewModel, onTopic: (String) -> Unit) {
    val c = KcTheme.colors
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 最新 / 热门 胶囊分段
        Row(
            Modifier.clip(RoundedCornerShape(12.dp)).background(c.active).padding(3.dp),
        ) {
            // Each pair holds the sort value passed to selectSort and its label; a tab is active
            // when model.sort equals that value.
            listOf("latest" to "最新", "hot" to "热门").forEach { (v, label) ->
                val active = model.sort == v
                Text(
                    label,
                    modifier = Modifier
                        .tap(scale = 0.94f, onClick = { model.selectSort(v) })
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (active) c.panel else Color.Transparent)
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    color = if (active) c.text else c.muted,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold,
                    style = KcTheme.type.secondary,
                )
            }
        }
        // 话题横滑
        Row(
            Modifier.weight(1f).horizontalScroll(rememberScrollState()).padding(start = 12.dp, end = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The chip shows a leading "#", but onTopic receives the bare topic name.
            model.topics.forEach { topic ->
                Text(
                    "#" + topic.name,
                    modifier = Modifier.tap(scale = 0.95f) { onTopic(topic.name) }
                        .clip(RoundedCornerShape(16.dp)).background(c.active)
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    color = c.muted, fontWeight = FontWeight.SemiBold,
                    style = KcTheme.type.secondary,
                )
            }
        }
    }
}

/** 顶部发布入口条（点击进动态发布页，头像 + "分享你的新鲜事…" + 图片图标）。 */
@Composable
internal fun ComposerEntry(userName: String, userId: Long, userAvatar: String?, onClick: () -> Unit) {
    val c = KcTheme.colors
    Row(
        Modifier.fillMaxWidth()
            .tap(scale = 0.98f, onClick = onClick)
            .clip(RoundedCornerShape(16.dp))
            .background(c.panel)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(userAvatar, userName, userId, size = 40.dp)
        Text(
            "分享你的新鲜事…",
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            color = c.subtle,
            style = KcTheme.type.body,
        )
        KcIcon(KcIcons.image, tint = c.muted, size = 22.dp)
    }
}

@Composable
internal fun EmptyFeed(model: FeedViewModel) {
    // Friends and Mine get their own messages; every other section gets the square message.
    val msg = when (model.section) {
        FeedSection.Friends -> "好友们还没有发布动态，去动态广场看看吧"
        FeedSection.Mine -> "你还没有发布过动态，点右下角发布第一条"
        else -> "广场上还没有动态"
    }
    Box(Modifier.fillMaxWidth().height(320.dp), contentAlignment = Alignment.Center) {
        Text(msg, color = KcTheme.colors.muted, style = KcTheme.type.secondary, modifier = Modifier.padding(32.dp))
    }
}

/* ======================= 工具 ======================= */

/** 分享面板的文本：[动态] 前缀 + 作者 + 内容，最多 500 字。 */
fun postShareText(post: Post): String {
    // Blank or whitespace-only content is replaced by a placeholder, so the text after the colon
    // is never empty.
    val c = post.content.trim().ifEmpty { "分享了一条动态" }
    // take(500) counts the prefix and author name too, so with 600 characters of content the
    // shared text is cut to 500 characters in total.
    return "[动态] ${post.authorName}：$c".take(500)
}

/** 动态分享卡片负载。 */
fun postShareCard(post: Post): JsonObject = shareCard(
    "type" to "post", "post_id" to post.id,
    "author_id" to post.authorId, "author_name" to post.authorName,
    "author_avatar_url" to post.author?.avatarUrl,
    "content" to post.content, "created_at" to post.createdAt,
)
