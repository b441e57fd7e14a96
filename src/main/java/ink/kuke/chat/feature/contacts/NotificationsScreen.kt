/*
 * Runs the notification centre and its per-category pages, which both read the shared
 * NotificationStore list. Each page refreshes the store on entry, on pull and through
 * RefreshOnRealtimeEvent. Groups defines the four categories by key with label, icon, tint, hint
 * and empty text. aggregate folds likes on the same post into one entry before notificationRows
 * renders the entries. Row buttons go through a NotificationController, while the store's outcomes
 * and busy maps decide whether a row shows a label, enabled buttons or disabled ones. Tapping a
 * row hands a route to the page's onOpen callback, which navigates.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.ChatRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.PostRoute
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

/** 通知中心的分组：按 [UnifiedNotification.category] 归类。 */
internal val Groups: List<NotifyGroup> = listOf(
    NotifyGroup("friend", "好友", KcIcons.userPlus, Color(0xFF12A679), "好友申请与好友动态", "还没有好友通知"),
    NotifyGroup("group", "群聊", KcIcons.users, Color(0xFF1F6BFF), "入群申请与群里的提醒", "还没有群聊通知"),
    NotifyGroup("post", "互动", KcIcons.heart, Color(0xFFE8618C), "动态收到的赞和评论", "还没有人和你的动态互动"),
    NotifyGroup("system", "系统", KcIcons.bell, Color(0xFF6B7385), "账号与系统消息", "暂无系统通知"),
)

/** Still waiting on the user: an open request or an unread row. */
internal fun needsAttention(n: UnifiedNotification): Boolean = actionable(n) || n.unread

/** Likes on the same post are merged into one entry (from two likes on); everything else stays single. */
internal fun aggregate(items: List<UnifiedNotification>): List<Entry> {
    // A like is a post-category notification that has a post id and whose type contains "like".
    fun isLike(n: UnifiedNotification) = n.category == "post" && n.postId != null && "like" in n.type
    val likes = items.filter(::isLike).groupBy { it.postId }
    val out = mutableListOf<Entry>()
    // This set records the posts already emitted, so each merged group appears only once.
    val seenPosts = HashSet<Long?>()
    for (n in items) {
        // getValue can't fail here, because every like was grouped into likes under its post id.
        val group = if (isLike(n)) likes.getValue(n.postId) else null
        when {
            // A lone like stays Single. For two or more, the merged entry takes the place of the
            // first like, and later likes on that post add nothing. For example, [like p5,
            // comment, like p5, like p7] gives [Likes(p5 ×2), comment, Single(like p7)].
            group == null || group.size < 2 -> out += Entry.Single(n)
            seenPosts.add(n.postId) -> out += Entry.Likes(group)
        }
    }
    return out
}

/** Where a notification leads: its post, else its conversation; requests lead nowhere here. */
internal fun routeOf(n: UnifiedNotification): Any? = when {
    // A post id wins over a conversation. A request notification leads nowhere even when it has a
    // conversation id.
    n.postId != null -> PostRoute(n.postId)
    n.friendRequestId == null && n.groupJoinRequestId == null && n.conversationId != null -> ChatRoute(n.conversationId)
    else -> null
}

/** Realtime event types after which the notification list is fetched again. */
internal fun refreshesNotifications(type: String): Boolean =
    type.startsWith("notification.") ||
        type.startsWith("friend") ||
        type.startsWith("group.join_request") ||
        type == "post.like.updated" ||
        type == "post.comment.created"

/** 通知中心：分组入口、待处理请求与历史通知。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(graph: AppGraph) {
    val nav = LocalAppNav.current
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val toast = rememberToast()
    // The controller is rebuilt only when one of its four inputs changes.
    val controller = remember(graph, scope, view, toast) { NotificationController(graph, scope, view, toast) }
    var refreshing by remember { mutableStateOf(false) }
    val list = NotificationStore.list
    // Only still-actionable items count as pending here. They decide whether the ignore-all action
    // is shown.
    val pendingItems = list?.items.orEmpty().filter { actionable(it) }

    LaunchedEffect(graph) {
        // The store refreshes before the notifications are marked seen. A failure to mark them is
        // swallowed by runCatching.
        NotificationStore.refresh(graph)
        // Opening the centre counts as seeing the notifications.
        runCatching { SocialApi(graph.api).markNotificationsSeen() }
    }
    RefreshOnRealtimeEvent(graph)

    KcPage(
        title = "通知中心",
        onBack = { nav.back() },
        actions = {
            if (pendingItems.any { it.friendRequestId != null }) {
                // Ignore-all is offered only while at least one pending item is a friend request.
                TextButton(onClick = { controller.ignoreAll() }) { Text("全部忽略", color = KcTheme.colors.muted) }
            }
        },
    ) {
        Box(Modifier.fillMaxSize()) {
            // The indicator flag is set around the store refresh started by the pull.
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = { scope.launch { refreshing = true; NotificationStore.refresh(graph); refreshing = false } },
                modifier = Modifier.fillMaxSize(),
            ) {
                PullToRefreshContent(list, scope, graph, pendingItems, nav, controller)
            }
            ToastHost(toast)
        }
    }
}

/** 一个分组的全部通知。 */
@Composable
fun NotificationCategoryScreen(graph: AppGraph, category: String) {
    val nav = LocalAppNav.current
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val toast = rememberToast()
    val controller = remember(graph, scope, view, toast) { NotificationController(graph, scope, view, toast) }
    // An unknown category finds no group, so the title falls back to "通知" and the empty state uses
    // the default texts.
    val group = Groups.firstOrNull { it.key == category }
    val list = NotificationStore.list

    LaunchedEffect(graph) { NotificationStore.refresh(graph) }
    RefreshOnRealtimeEvent(graph)

    KcPage(
        title = group?.label ?: "通知",
        onBack = { nav.back() },
        actions = {
            if (category == "post") {
                TextButton(onClick = { controller.readAll() }) { Text("全部已读", color = KcTheme.colors.accent) }
            }
        },
    ) {
        Box(Modifier.fillMaxSize()) {
            val error = NotificationStore.error
            when {
                // The error view appears only while no list has loaded. Once a list exists, it
                // stays shown even if a later refresh records an error.
                list == null && error != null -> ErrorRetry(error, { scope.launch { NotificationStore.refresh(graph) } })
                list == null -> LoadingBox("正在加载通知…")
                else -> {
                    // Items are filtered to this category before aggregation, so likes merge only
                    // within the page's own items.
                    val entries = aggregate(list.items.filter { it.category == category })
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp)) {
                        if (entries.isEmpty()) {
                            item(key = "empty") { Empty(group?.empty ?: "暂无通知", group?.hint ?: "") }
                        } else {
                            // Row keys get the prefix "c:" ahead of each entry's key.
                            notificationRows(entries, controller, "c:", onOpen = { nav.go(it) })
                        }
                    }
                }
            }
            ToastHost(toast)
        }
    }
}

/** 分组入口行：图标、名称、最新一条的标题（无则说明文字）与待处理数。 */
@Composable
internal fun EntryRow(group: NotifyGroup, preview: UnifiedNotification?, needAction: Int, divider: Boolean, onClick: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Column(Modifier.fillMaxWidth().background(colors.panel).clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(group.tint.soft()), contentAlignment = Alignment.Center) {
                KcIcon(group.icon, group.tint, size = 20.dp)
            }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(group.label, color = colors.text, style = type.rowTitle)
                Text(preview?.title ?: group.hint, color = colors.muted, style = type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The badge counts items that need action and caps its text at "99+".
            if (needAction > 0) {
                Box(Modifier.clip(RoundedCornerShape(99.dp)).background(colors.unread).padding(horizontal = 7.dp, vertical = 1.dp)) {
                    Text(if (needAction > 99) "99+" else needAction.toString(), color = Color.White, style = type.caption)
                }
            }
            KcIcon(KcIcons.chevron, colors.subtle, size = 18.dp)
        }
        // The divider starts 68dp in, which is 16dp padding, plus the 40dp icon, plus 12dp gap, so
        // it lines up with the text column.
        if (divider) Box(Modifier.fillMaxWidth().padding(start = 68.dp).height(1.dp).background(colors.border))
    }
}

/** 空状态：一行标题与一行说明。 */
@Composable
internal fun Empty(title: String, hint: String) {
    Column(Modifier.fillMaxWidth().padding(top = 48.dp, start = 32.dp, end = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = KcTheme.colors.muted, style = KcTheme.type.secondary, textAlign = TextAlign.Center)
        // An empty hint, as passed for unknown categories, drops both the spacer and the second
        // line.
        if (hint.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(hint, color = KcTheme.colors.subtle, style = KcTheme.type.caption, textAlign = TextAlign.Center)
        }
    }
}

/** Notification rows keyed by [keyPrefix] + entry key; opening a row hands its route to [onOpen]. */
internal fun LazyListScope.notificationRows(
    entries: List<Entry>,
    controller: NotificationController,
    keyPrefix: String,
    onOpen: (Any) -> Unit,
) {
    // LazyColumn needs keys unique within the list, so each key is the prefix plus the entry's own
    // key.
    items(entries, key = { keyPrefix + it.key }) { entry -> NotificationRow(entry, controller, onOpen) }
}

@Composable
private fun NotificationRow(entry: Entry, controller: NotificationController, onOpen: (Any) -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val n = entry.lead
    val actor = n.actor
    // Tapping a merged likes entry opens its post. Any other entry goes through openNotification.
    Row(
        Modifier.fillMaxWidth().background(colors.panel)
            .clickable { if (entry is Entry.Likes) entry.openPost(onOpen) else entry.openNotification(onOpen) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(actor?.avatarUrl ?: n.conversationAvatarUrl, actor?.displayName ?: n.conversationTitle ?: n.title, actor?.id ?: n.conversationId ?: 0L, size = 40.dp)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            val title = if (entry is Entry.Likes) {
                // Names are de-duplicated, and the first two are joined with "、". More than two
                // adds the total: A, B and C give "A、B 等 3 人赞了你的动态", while A and B give
                // "A、B赞了你的动态".
                val names = entry.items.mapNotNull { it.actor?.displayName }.distinct()
                "${names.take(2).joinToString("、")}${if (names.size > 2) " 等 ${names.size} 人" else ""}赞了你的动态"
            } else n.title
            Text(title, color = colors.text, style = type.rowTitle, maxLines = 2, overflow = TextOverflow.Ellipsis)
            n.body?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = colors.muted, style = type.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Text(relativeTime(n.time), color = colors.subtle, style = type.caption)
        }
        val outcome = NotificationStore.outcomes[n.id]
        // An outcome label comes first, then buttons for an actionable Single entry, then an
        // unread dot. Merged likes never show buttons, and "忽略" appears only for friend requests.
        when {
            outcome != null -> Text(outcome, color = colors.muted, style = type.caption)
            entry is Entry.Single && actionable(n) -> {
                val enabled = NotificationStore.busy[n.id] != true
                if (n.friendRequestId != null) {
                    SmallButton("忽略", enabled = enabled, onClick = { entry.ignore(controller) })
                    Spacer(Modifier.width(6.dp))
                }
                SmallButton("拒绝", enabled = enabled, onClick = { entry.reject(controller) })
                Spacer(Modifier.width(6.dp))
                SmallButton("接受", primary = true, enabled = enabled, onClick = { entry.accept(controller) })
            }
            n.unread -> Box(Modifier.size(8.dp).clip(CircleShape).background(colors.unread))
        }
    }
}
