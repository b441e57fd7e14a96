/*
 * Runs the contacts tab: it shows friends grouped by pinyin letter, group chats and pending friend
 * or join requests, and opens with cached friends and pending count so the list appears before any
 * fetch. loadContacts fills a shared Load state and writes the caches. ContactsScreen runs it once
 * silently, again on realtime friend events, and through the pull-to-refresh action. contactRows
 * turns the Ready list plus the trimmed search keyword into header and person rows. Answering a
 * request marks its notification busy in NotificationStore, calls SocialApi, records an outcome
 * label, drops it from PendingRequests and then clears busy. Two nullable user states drive the
 * long-press menu and the delete confirmation, and each is cleared before its action runs.
 */
package ink.kuke.chat.feature.contacts

import android.view.View
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.user.FriendBadgeMark
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.ChatRoute
import ink.kuke.chat.ui.shell.CreateGroupRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the friends list and the notification store (which drives the pending count). A silent
 * load keeps the list on screen when it fails; a loud one shows Loading first.
 */
internal suspend fun loadContacts(
    graph: AppGraph,
    friends: MutableState<Load<List<Friendship>>>,
    social: SocialApi,
    friendsCache: CacheSlot<List<Friendship>>,
    pendingCache: CacheSlot<Int>,
    silent: Boolean,
) {
    // A loud load replaces the list with Loading before the request. A silent load leaves whatever
    // is shown in place, including a list seeded from the cache.
    if (!silent) friends.value = Load.Loading
    // runCatching turns any thrown error into the failure branch, so the notification refresh
    // below still runs. On failure, a loud load always shows Failed. A silent one shows Failed
    // only when no Ready list is on screen: with no cache, Loading becomes Failed, but a cached
    // list stays.
    runCatching { social.friends() }
        .onSuccess {
            friends.value = Load.Ready(it)
            // The cache is written only on success, so a failed fetch never overwrites the last
            // good list.
            friendsCache.put(it)
        }
        .onFailure { if (!silent || friends.value !is Load.Ready) friends.value = Load.Failed(userMessage(it)) }
    // The notification refresh runs whether the friends fetch succeeded or failed. The store it
    // fills drives the pending count read just below.
    NotificationStore.refresh(graph)
    // Only a loaded notification list gives a count worth keeping.
    if (NotificationStore.list != null) pendingCache.put(PendingRequests.count)
}

/** Pull-to-refresh of the contacts tab, started in [scope]. */
internal fun refreshContactsAction(
    scope: CoroutineScope,
    graph: AppGraph,
    refreshing: MutableState<Boolean>,
    friends: MutableState<Load<List<Friendship>>>,
    social: SocialApi,
    friendsCache: CacheSlot<List<Friendship>>,
    pendingCache: CacheSlot<Int>,
) {
    // The refresh runs in the caller's scope and stops when that scope is cancelled. refreshAll
    // gets the same states and caches as loadContacts, plus the refreshing flag.
    scope.launch { refreshAll(graph, refreshing, friends, social, friendsCache, pendingCache) }
}

/**
 * Accepts or rejects the request behind [n] from the contacts tab; the outcome label lands in
 * [outcomes] and a failure goes to [onMessage]. Does nothing while [enabled] is false.
 */
internal fun notifyContactsAction(
    accept: Boolean,
    outcomes: SnapshotStateMap<String, String>,
    n: UnifiedNotification,
    scope: CoroutineScope,
    enabled: Boolean,
    social: SocialApi,
    onMessage: (String) -> Unit,
) {
    // The check comes before anything else, so a disabled row neither marks itself busy nor starts
    // a request.
    if (!enabled) return
    // busy is set before the coroutine starts, so the row's buttons are disabled from the next
    // frame until the call finishes.
    NotificationStore.busy[n.id] = true
    scope.launch {
        runCatching {
            // Each id is read once into a local, and the when branches below use these values.
            val friendRequestId = n.friendRequestId
            val joinRequestId = n.groupJoinRequestId
            // A friend request wins if both ids are set. If neither is set, the thrown error goes
            // to onFailure, and its message reaches onMessage like any network error.
            when {
                friendRequestId != null ->
                    if (accept) social.acceptFriendRequest(friendRequestId) else social.rejectFriendRequest(friendRequestId)
                joinRequestId != null ->
                    if (accept) social.acceptJoinRequest(joinRequestId) else social.rejectJoinRequest(joinRequestId)
                else -> throw IllegalStateException("这条通知已经处理过了")
            }
        }.onSuccess {
            // Accepting a friend request gives "已接受", accepting a join request gives "已通过", and
            // any rejection gives "已拒绝". For example, accepting a join request: friendRequestId is
            // null, so the second branch is taken.
            outcomes[n.id] = when {
                accept && n.friendRequestId != null -> "已接受"
                accept -> "已通过"
                else -> "已拒绝"
            }
            // Only the success path removes the request from PendingRequests. After a failure the
            // request still counts and keeps no outcome label.
            PendingRequests.remove(n.id)
        }.onFailure { onMessage(userMessage(it)) }
        // This runs after runCatching on both paths, so busy is cleared whether the request
        // succeeded or failed.
        NotificationStore.busy.remove(n.id)
    }
}

/** Letter headers with the friends under them: A–Z by pinyin initial, then #. */
private fun contactRows(friends: List<User>, keyword: String): List<ContactRow> {
    // An empty keyword shows everyone. Otherwise a friend matches on a case-insensitive substring
    // of the display name or the username. The caller trims the keyword first.
    val shown = if (keyword.isEmpty()) friends else friends.filter {
        it.displayName.contains(keyword, ignoreCase = true) || it.username.contains(keyword, ignoreCase = true)
    }
    // Each friend goes under the letter PinyinIndex.letterOf picks from the display name.
    val byLetter = shown.groupBy { PinyinIndex.letterOf(it.displayName) }
    // Walking indexLetters, not the map, fixes the section order and drops letters with no
    // friends. Each section is a header followed by its friends, sorted by PinyinIndex.compare.
    // For example, friends only under B and Z give [Header B, B's friends, Header Z, Z's friends].
    return PinyinIndex.indexLetters.filter { it in byLetter }.flatMap { letter ->
        listOf<ContactRow>(ContactRow.Header(letter)) +
            byLetter.getValue(letter).sortedWith { a, b -> PinyinIndex.compare(a.displayName, b.displayName) }.map { ContactRow.Person(it) }
    }
}

/** 通讯录 Tab：入口卡、待处理请求、好友（按拼音分组）与群聊。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactsScreen(graph: AppGraph) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // SocialApi is keyed on the graph, so it is rebuilt only when the graph changes.
    val social = remember(graph) { SocialApi(graph.api) }
    val toast = rememberToast()
    val friendsCache = remember(graph) { friendsSlot(graph.screenCache) }
    // The pending count cached under "contacts.pending" is shown until the notification store has
    // a list.
    val pendingCache = remember(graph) { graph.screenCache.slot<Int>("contacts.pending") }
    // The state starts Ready with the cached list when the slot has one, otherwise Loading. It is
    // remembered without a key, so the seed is read only at first composition.
    val friends = remember { mutableStateOf<Load<List<Friendship>>>(friendsCache.get()?.let { Load.Ready(it) } ?: Load.Loading) }
    val refreshing = remember { mutableStateOf(false) }
    // rememberSaveable keeps the tab index (0 friends, 1 groups, matching TabsContent's label
    // order) across configuration changes.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    var keyword by remember { mutableStateOf("") }
    // A non-null value opens the long-press menu for that user.
    val menuUser = remember { mutableStateOf<User?>(null) }
    // A non-null value opens the delete confirmation for that user.
    var removing by remember { mutableStateOf<User?>(null) }
    val listState = rememberLazyListState()
    val conversations by graph.conversations.items.collectAsStateWithLifecycle()
    val groupsKnown by graph.conversations.loaded.collectAsStateWithLifecycle()
    val requestBadge = remember { derivedStateOf { PendingRequests.count } }
    // The list keeps requests that are still actionable plus answered ones that have an outcome
    // label, so an answered row stays with its result instead of vanishing. It is null until the
    // store has a list.
    val requests = remember { derivedStateOf { NotificationStore.list?.items?.filter { actionable(it) || it.id in NotificationStore.outcomes } } }

    // The first load is silent, so a cached list stays on screen if the fetch fails.
    LaunchedEffect(graph) { loadContacts(graph, friends, social, friendsCache, pendingCache, silent = true) }
    // Friend and join-request events reload the tab.
    LaunchedEffect(graph) {
        // Collection is keyed on the graph, so it stops when the screen leaves composition and
        // restarts if the graph changes.
        FriendEventFlow(graph.realtime.events).collect(RealtimeRefreshCollector(graph, friends, social, friendsCache, pendingCache))
    }

    // The keyword is trimmed once and used to filter both friends and groups.
    val kw = keyword.trim()
    val friendList = (friends.value as? Load.Ready)?.value
    // Rows are rebuilt only when the friend list or trimmed keyword changes. Friendships whose
    // other is null are skipped.
    val rows = remember(friendList, kw) { contactRows(friendList.orEmpty().mapNotNull { it.other }, kw) }
    val allGroups = conversations.filter { it.isGroup }
    // Groups are filtered on a case-insensitive substring of their name.
    val groups = if (kw.isEmpty()) allGroups else allGroups.filter { it.name().contains(kw, ignoreCase = true) }
    // The count is "–" until the store has loaded once.
    val pending = if (NotificationStore.list != null) PendingRequests.count else pendingCache.get()

    Box(Modifier.fillMaxSize().background(colors.list)) {
        Column(Modifier.fillMaxSize()) {
            Column(Modifier.background(colors.panel).statusBarsPadding().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 10.dp)) {
                Text("通讯录", color = colors.text, style = type.title, modifier = Modifier.padding(bottom = 8.dp))
                KcTextField(keyword, { keyword = it }, "搜索好友或群聊")
            }
            // The refresh goes through RefreshContactsAction with the same states and caches as
            // the first load, plus the refreshing flag the indicator reads.
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = { RefreshContactsAction(scope, graph, refreshing, friends, social, friendsCache, pendingCache)() },
                modifier = Modifier.weight(1f),
            ) {
                // The friend total is passed only when the list is Ready, and the group total only
                // once conversations have loaded. Otherwise both are null, and TabsContent then
                // shows no number.
                ContactsScreenBoxContent(
                    listState, pending, requestBadge, nav, requests, social, toast,
                    friendList?.size, tab, if (groupsKnown) allGroups.size else null,
                    type, colors, scope, friendsCache, graph, pendingCache, rows, kw, view,
                    groups, groupsKnown, friends, menuUser,
                )(this)
            }
        }
        // The toast host is drawn last in the Box, so it sits above the list.
        ToastHost(toast)
    }

    // The menu is open while menuUser is non-null; dismissing it clears the state.
    menuUser.value?.let { u ->
        AlertDialog(
            onDismissRequest = { menuUser.value = null },
            confirmButton = {},
            title = { Text(u.displayName, color = colors.text, style = type.title) },
            text = {
                Column {
                    // Every menu item clears menuUser first, so the dialog is gone before
                    // navigation or the next dialog appears.
                    MenuItem("查看主页") { menuUser.value = null; OpenUserProfileAction(nav, u)() }
                    MenuItem("发消息") {
                        menuUser.value = null
                        scope.launch {
                            // openDirect returns the direct conversation with this user, which is
                            // then opened as a chat. A failure is shown as a toast instead.
                            runCatching { social.openDirect(u.id) }
                                .onSuccess { nav.go(ChatRoute(it)) }
                                .onFailure { toast.show(userMessage(it)) }
                        }
                    }
                    // Setting removing right after closing the menu swaps the menu for the delete
                    // confirmation.
                    MenuItem("删除好友", colors.danger) { menuUser.value = null; removing = u }
                }
            },
            containerColor = colors.panel,
        )
    }
    // Confirming clears removing before launching removeFriend, so the dialog closes at once while
    // the removal runs.
    removing?.let { u ->
        ConfirmDialog(
            title = "删除好友",
            message = "确定删除「${u.displayName}」吗？",
            confirmLabel = "删除",
            danger = true,
            onConfirm = {
                removing = null
                scope.launch { removeFriend(social, u, toast, graph, friends, friendsCache, pendingCache) }
            },
            onDismiss = { removing = null },
        )
    }
}

/**
 * Clip comes before clickable, so the press ripple has the same rounded corners as the row.
 */
@Composable
private fun MenuItem(label: String, color: Color = KcTheme.colors.text, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(vertical = 12.dp),
        color = color,
        style = KcTheme.type.body,
    )
}

/** 入口卡：图标、标题、副标题，有数字时右上角显示角标。 */
@Composable
internal fun EntryCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    tint: Color,
    count: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    // The modifier order clips first, then paints, then makes the card clickable, then pads. The
    // ripple is rounded and covers the padded area too.
    Box(modifier.clip(RoundedCornerShape(14.dp)).background(colors.panel).clickable(onClick = onClick).padding(12.dp)) {
        Column {
            Box(Modifier.size(36.dp).clip(CircleShape).background(tint.soft()), contentAlignment = Alignment.Center) {
                KcIcon(icon, tint, size = 20.dp)
            }
            Spacer(Modifier.height(8.dp))
            Text(title, color = colors.text, style = type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = colors.muted, style = type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The badge shows only for positive counts, capped in text: 7 shows "7", 150 shows "99+".
        if (count > 0) {
            Box(
                Modifier.align(Alignment.TopEnd).clip(RoundedCornerShape(99.dp)).background(colors.unread).padding(horizontal = 6.dp, vertical = 1.dp),
            ) {
                Text(if (count > 99) "99+" else count.toString(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.W700)
            }
        }
    }
}

/** 通讯录里的待处理请求：接受 / 拒绝，处理后显示结果。 */
@Composable
internal fun LazyItemScope.RequestsContent(
    requests: List<UnifiedNotification>,
    social: SocialApi,
    nav: AppNav,
    toast: ToastState,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    // Answers launch in this item's own scope, so they are tied to the item's composition.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clip(RoundedCornerShape(14.dp)).background(colors.panel)) {
        GroupLabel("待处理的请求")
        for (n in requests) {
            val actor = n.actor
            Row(
                Modifier.fillMaxWidth()
                    .clickable(enabled = actor != null) { actor?.let { nav.go(UserRoute(it.id)) } }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar falls back to the conversation's image and the title. Its id is the
                // actor's, then the conversation's, then 0 when both are absent.
                Avatar(actor?.avatarUrl ?: n.conversationAvatarUrl, actor?.displayName ?: n.title, actor?.id ?: n.conversationId ?: 0L, size = 40.dp)
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(n.title, color = colors.text, style = type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    n.body?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = colors.muted, style = type.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
                // Once a request has an outcome label, the label replaces both buttons.
                val outcome = NotificationStore.outcomes[n.id]
                if (outcome != null) {
                    Text(outcome, color = colors.muted, style = type.caption)
                } else {
                    // While the request is busy, both buttons are disabled, so it can't be
                    // answered twice at once.
                    val enabled = NotificationStore.busy[n.id] != true
                    SmallButton("拒绝", enabled = enabled, onClick = {
                        AnswerRequestAction(false, NotificationStore.outcomes, n, scope, enabled, social) { toast.show(it) }()
                    })
                    Spacer(Modifier.width(8.dp))
                    SmallButton("接受", primary = true, enabled = enabled, onClick = {
                        AnswerRequestAction(true, NotificationStore.outcomes, n, scope, enabled, social) { toast.show(it) }()
                    })
                }
            }
        }
    }
}

/** 好友 / 群聊切换，标签后带总数（未知时不显示）。 */
@Composable
internal fun TabsContent(friendTotal: Int?, tab: MutableIntState, groupTotal: Int?) {
    val colors = KcTheme.colors
    // A known total is appended after a space, e.g. "好友 12". A null total leaves the bare label.
    val labels = listOf("好友" + (friendTotal?.let { " $it" } ?: ""), "群聊" + (groupTotal?.let { " $it" } ?: ""))
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The pill's index is its tab value, so the label order fixes 0 as friends and 1 as
        // groups.
        labels.forEachIndexed { i, label -> FilterPill(label, tab.intValue == i) { tab.intValue = i } }
    }
}

@Composable
internal fun LoadingContent(type: KcType, colors: KcColors) {
    Text("正在加载好友…", Modifier.fillMaxWidth().padding(top = 48.dp), color = colors.muted, style = type.secondary, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
}

@Composable
internal fun GroupLoadingContent(type: KcType, colors: KcColors) {
    Text("正在加载群聊…", Modifier.fillMaxWidth().padding(top = 48.dp), color = colors.muted, style = type.secondary, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
}

/** 群聊为空：没有搜索时给出建群入口。 */
@Composable
internal fun GroupEmptyContent(keyword: String, type: KcType, colors: KcColors, nav: AppNav) {
    Column(Modifier.fillMaxWidth().padding(top = 56.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // With no search the text says there are no groups yet and offers a create button. With a
        // search it only says nothing matched.
        Text(if (keyword.isEmpty()) "还没有加入群聊" else "没有匹配的群聊", color = colors.muted, style = type.secondary)
        if (keyword.isEmpty()) {
            Spacer(Modifier.height(12.dp))
            SmallButton(label = "创建群聊", primary = true, onClick = { nav.go(CreateGroupRoute) })
        }
    }
}

/** 列表页脚：与底部留白隔开。 */
@Composable
internal fun ContactsTailContent() {
    Spacer(Modifier.height(16.dp))
}

/** 一位好友：头像、名字与亲密徽章、在线状态；点开主页，长按出菜单。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FriendRow(user: User, onClick: () -> Unit, onLongClick: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Row(
        Modifier.fillMaxWidth().background(colors.panel)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(user.avatarUrl, user.displayName, user.id, size = 40.dp)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long name shrink and ellipsize, while the badge
                // stays right after the name instead of being pushed to the edge.
                Text(user.displayName, color = colors.text, style = type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                FriendBadgeMark(user.id, 16.dp, Modifier.padding(start = 4.dp))
            }
            Text(presenceLabel(user), color = colors.muted, style = type.caption, maxLines = 1)
        }
    }
}

/** 好友列表的一行：字母表头或一位好友。 */
@Composable
internal fun PersonRowItem(row: ContactRow, type: KcType, colors: KcColors, nav: AppNav, view: View, onMenu: (User) -> Unit) {
    when (row) {
        is ContactRow.Header -> Text(
            row.letter.toString(),
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
            color = colors.muted,
            style = type.group,
        )
        is ContactRow.Person -> FriendRow(row.user, remember(nav, row) { OpenUserAction(nav, row) }) {
            Haptics.tick(view)
            onMenu(row.user)
        }
    }
}

/** 右侧字母索引：点一个字母跳到该分组。 */
@Composable
internal fun QuickIndex(letters: List<Char>, modifier: Modifier = Modifier, onPick: (Char) -> Unit) {
    val colors = KcTheme.colors
    Column(modifier.padding(top = 8.dp, end = 2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        for (letter in letters) {
            // Each letter is its own small circular click target, and picking it hands the letter
            // to onPick.
            Text(
                letter.toString(),
                modifier = Modifier.clip(CircleShape).clickable { onPick(letter) }.padding(horizontal = 6.dp, vertical = 1.dp),
                color = colors.accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.W600,
            )
        }
    }
}
