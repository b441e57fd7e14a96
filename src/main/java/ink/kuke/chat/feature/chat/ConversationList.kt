/*
 * Draws the messages tab: a top bar with the user's avatar, the online count and search, then a
 * list of conversations in which each row can be swiped open or long-pressed. The screen keeps
 * three ids in state: the row swiped open, the conversation with its menu showing, and the one
 * awaiting delete confirmation. The bottom menu and the confirm dialog look up these ids in the
 * full conversation list, so either one closes by itself if its conversation disappears. Settings
 * changes go through patchSettings, which on success asks the conversation store to refresh. A
 * confirmed delete clears both ids before the removal coroutine starts.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.core.ui.listTime
import ink.kuke.chat.core.ui.messagePreview
import ink.kuke.chat.feature.selfchat.DeviceAvatar
import ink.kuke.chat.feature.space.ProfileDrawerState
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.SearchRoute
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 改自己对这个会话的设置（置顶、免打扰），成功后刷新会话列表。 */
internal fun patchSettings(scope: CoroutineScope, graph: AppGraph, context: Context, conversation: Conversation, body: JsonObject) {
    // Launched on the caller's scope, so the request is cancelled with that scope. A failure only
    // shows a toast and triggers no refresh, so the row keeps showing its old pinned or quiet
    // state.
    scope.launch {
        // The path ends in members/me/settings, so the change applies only to the current user's
        // membership in this conversation, not to the conversation itself.
        runCatching { graph.api.patch("/conversations/${conversation.id}/members/me/settings", body) }
            .onSuccess { graph.conversations.refreshSoon(0) }
            .onFailure { toast(context, it.userMessage()) }
    }
}

/** 消息提醒方式：notify 正常提醒，其余算免打扰。 */
internal fun setMessageSetting(scope: CoroutineScope, graph: AppGraph, context: Context, conversation: Conversation, value: String) =
    patchSettings(scope, graph, context, conversation, buildJsonObject {
        // Both fields are sent together so they never disagree: "notify" sends do_not_disturb
        // false, and any other value sends true.
        put("message_setting", value)
        put("do_not_disturb", value != "notify")
    })

/** 确认删除（群是退出）之后：关掉菜单和确认框，再把会话从列表里移除。 */
internal fun handleConversationAction(
    scope: CoroutineScope,
    deleting: MutableState<*>,
    menuFor: MutableState<*>,
    group: Boolean,
    graph: AppGraph,
    conversation: Conversation,
    context: Context,
) {
    // Both dialogs are cleared before the removal launches, so they close at once rather than
    // waiting on a network call. The cast is needed because a MutableState<*> cannot be written
    // to. Writing null is allowed here because both callers hold nullable Long states.
    @Suppress("UNCHECKED_CAST")
    (deleting as MutableState<Any?>).value = null
    @Suppress("UNCHECKED_CAST")
    (menuFor as MutableState<Any?>).value = null
    // The removal runs in the background and nothing waits for it, so this function returns as
    // soon as the dialogs are cleared.
    scope.launch { ConversationRemover(group, graph, conversation, context)() }
}

/**
 * 会话列表一行：左滑露出操作（群：邀请、退出；其他：删除），不是群时划过六成直接删除。
 * 置顶的一组上下两头圆角；草稿、@我、待领红包优先显示在摘要里。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SwipeConversationRow(
    conv: Conversation,
    pinnedFirst: Boolean,
    pinnedLast: Boolean,
    draft: String?,
    swipeOpen: Boolean,
    onSwipeOpenChange: (Boolean) -> Unit,
    onOpen: () -> Unit,
    onMenu: () -> Unit,
    onShareInvite: () -> Unit,
    onRemoveFromList: () -> Unit,
    onConfirmDelete: () -> Unit,
) {
    val c = KcTheme.colors
    val type = KcTheme.type
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Keyed on the conversation id, so a list slot reused for a different conversation starts
    // closed at 0 instead of keeping the last row's swipe.
    val offset = remember(conv.id) { Animatable(0f) }
    // The width is measured inside the pinned padding. Until the first onSizeChanged it is 1 px,
    // so before the first measure the drag can move the row by only one pixel.
    val rowWidth = remember { mutableStateOf(1f) }
    val buttonWidth = 76.dp
    val buttons = if (conv.isGroup) 2 else 1
    // This is the width of the revealed buttons in pixels. For example, a group has 2 × 76 dp =
    // 152 dp, which at density 2.75 is 418 px. releaseSwipe uses it to decide how far the row
    // settles.
    val actionsPx = with(density) { (buttonWidth * buttons).toPx() }
    // Another row opening closes this one.
    LaunchedEffect(swipeOpen) { if (!swipeOpen && offset.value != 0f) settleOffsetAfterClose(offset) }
    // A pinned group is drawn as one card: only its first row rounds the top and only its last row
    // rounds the bottom. A lone pinned row gets both flags and so rounds all four corners.
    val shape = RoundedCornerShape(
        topStart = if (pinnedFirst) 12.dp else 0.dp, topEnd = if (pinnedFirst) 12.dp else 0.dp,
        bottomStart = if (pinnedLast) 12.dp else 0.dp, bottomEnd = if (pinnedLast) 12.dp else 0.dp,
    )
    // Pinned rows are inset by 8 dp on each side. The clip applies the card shape to both the
    // action buttons and the sliding row.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = if (conv.pinned) 8.dp else 0.dp).clip(shape)
            .onSizeChanged { rowWidth.value = it.width.toFloat() },
    ) {
        // The action buttons sit behind the foreground row, aligned to the end, and show only as
        // the row slides left over them. Each button first reports the row as closed and then runs
        // its action.
        Row(Modifier.matchParentSize(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.End) {
            if (conv.isGroup) {
                SwipeAction("邀请", c.accent, buttonWidth) { onSwipeOpenChange(false); onShareInvite() }
                SwipeAction("退出", c.danger, buttonWidth) { onSwipeOpenChange(false); onConfirmDelete() }
            } else {
                SwipeAction("删除", c.danger, buttonWidth) { onSwipeOpenChange(false); onConfirmDelete() }
            }
        }
        // The foreground row moves through translationX in graphicsLayer, so dragging changes only
        // the layer and needs no new layout. Drag deltas are clamped to -rowWidth..0, so the row
        // can only move left, and at most by its own width. On release, !conv.isGroup is what
        // allows a full swipe to remove a conversation that is not a group. A tap on an open row
        // closes it instead of opening the chat.
        Row(
            Modifier
                .fillMaxWidth()
                .graphicsLayer { translationX = offset.value }
                .background(if (conv.pinned) c.panelMuted else c.list)
                .draggable(
                    rememberDraggableState { delta ->
                        // Started at once: a step left for the next dispatch could land after the
                        // release below and cancel its settle.
                        scope.launch(start = CoroutineStart.UNDISPATCHED) { snapOffsetTo(offset, (offset.value + delta).coerceIn(-rowWidth.value, 0f)) }
                    },
                    Orientation.Horizontal,
                    onDragStopped = {
                        releaseSwipe(!conv.isGroup, offset, onSwipeOpenChange, onRemoveFromList, actionsPx, rowWidth)
                    },
                )
                .combinedClickable(
                    onClick = { if (swipeOpen) onSwipeOpenChange(false) else onOpen() },
                    onLongClick = onMenu,
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The self conversation shows the device avatar instead of a user avatar.
            if (conv.isSelf) {
                DeviceAvatar(48.dp)
            } else {
                val peer = conv.directUser
                // A group uses the conversation's avatar. Any other conversation uses the peer's
                // avatar, falling back to the conversation's avatar when there is no peer or the
                // peer has no avatar URL. The peer id, or else the conversation id, is passed as
                // the avatar's id argument.
                Avatar(if (conv.isGroup) conv.avatarUrl else peer?.avatarUrl ?: conv.avatarUrl, conv.name(), peer?.id ?: conv.id, 48.dp)
            }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f, fill = false) lets a long name shrink and ellipsize, while the
                    // weighted Box after it pushes the time to the end of the row.
                    Text(conv.name(), color = c.text, style = type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                    if (conv.isTemporary) Text("临时", color = c.warn, style = type.caption, modifier = Modifier.padding(start = 6.dp))
                    Box(Modifier.weight(1f))
                    // A conversation with no last message shows its updatedAt time instead.
                    Text(listTime(conv.lastMessage?.createdAt ?: conv.updatedAt), color = c.subtle, style = type.caption)
                }
                Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Exactly one tag is shown, in this priority: a non-blank draft, then a
                    // pending mention, then a pending red packet. For example, a conversation with
                    // both a draft and an @ mention shows "[草稿]" followed by the draft text. A
                    // blank draft is ignored.
                    val (tag, text) = when {
                        !draft.isNullOrBlank() -> "[草稿]" to draft
                        conv.mentionPending != null -> "[有人@我]" to previewOf(conv)
                        conv.redPacketPending -> "[红包]" to previewOf(conv)
                        else -> null to previewOf(conv)
                    }
                    if (tag != null) Text(tag, color = c.danger, style = type.secondary, modifier = Modifier.padding(end = 2.dp))
                    Text(text, color = c.muted, style = type.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    if (conv.quiet) KcIcon(KcIcons.muted, c.subtle, Modifier.padding(start = 4.dp), 14.dp)
                    // A quiet conversation shows only a plain dot with no count. Otherwise the
                    // count is shown, capped as text: 99 shows "99" and 120 shows "99+".
                    if (conv.unreadCount > 0) {
                        if (conv.quiet) {
                            Box(Modifier.padding(start = 6.dp).size(8.dp).clip(CircleShape).background(c.unread))
                        } else {
                            Text(
                                if (conv.unreadCount > 99) "99+" else conv.unreadCount.toString(),
                                color = c.onFill, style = type.caption,
                                modifier = Modifier.padding(start = 6.dp).clip(CircleShape).background(c.unread).padding(horizontal = 6.dp, vertical = 1.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SwipeAction(label: String, color: androidx.compose.ui.graphics.Color, width: androidx.compose.ui.unit.Dp, onClick: () -> Unit) {
    Box(
        Modifier.width(width).fillMaxHeight().background(color).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = KcTheme.colors.onFill, style = KcTheme.type.secondary) }
}

/** 摘要：最后一条消息（群里带发送者名）。 */
private fun previewOf(conv: Conversation): String {
    // A conversation with no last message gets an empty summary line.
    val last = conv.lastMessage ?: return ""
    val text = messagePreview(last)
    // Group summaries are prefixed with the sender's name and a full-width colon, except for
    // system messages, which stand alone.
    return if (conv.isGroup && last.type != "system") "${last.senderName}：$text" else text
}

/**
 * 消息页：顶栏（自己的头像点开侧边抽屉、在线人数、搜索），下面是会话列表。左滑行操作，长按出菜单
 * （置顶、免打扰、复制邀请链接、删除/退出）。删除过的私聊在有新消息前不再出现。
 */
@Composable
fun ConversationListScreen(graph: AppGraph, onOpen: (Long) -> Unit, drawer: ProfileDrawerState) {
    val c = KcTheme.colors
    val type = KcTheme.type
    val context = LocalContext.current
    val nav = LocalAppNav.current
    val scope = rememberCoroutineScope()
    // remember with no keys runs both init calls once while the screen stays in composition. They
    // run before the stores' flows are collected below.
    remember {
        HiddenConversations.init(context)
        Drafts.init(context)
    }
    val items by graph.conversations.items.collectAsStateWithLifecycle()
    val loaded by graph.conversations.loaded.collectAsStateWithLifecycle()
    val hidden by HiddenConversations.all.collectAsStateWithLifecycle()
    // Kept as a State rather than a delegated value, so the draft map is read inside each row's
    // content and not here.
    val drafts = Drafts.all.collectAsStateWithLifecycle()
    val session by graph.session.session.collectAsStateWithLifecycle()
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val openedSwipe = remember { mutableStateOf<Long?>(null) }
    val menuFor = remember { mutableStateOf<Long?>(null) }
    val deleting = remember { mutableStateOf<Long?>(null) }
    val onlineCount = remember { mutableStateOf<Int?>(null) }
    // Cached conversations are restored first so the list can show before the network refresh
    // finishes.
    LaunchedEffect(Unit) {
        graph.conversations.restoreCached()
        refreshConversations(graph, refreshing, error)
    }
    // Presence events are collected for as long as the screen stays composed. The online count
    // stays null, and its caption stays hidden, until the collector first sets it.
    LaunchedEffect(Unit) { graph.realtime.events.collect(PresenceCollector(onlineCount)) }
    // A row swiped open owns horizontal drags, so the drawer must not grab them.
    LaunchedEffect(openedSwipe.value) { drawer.swipeBlocked = openedSwipe.value != null }
    // A hidden conversation comes back once something newer than the hide happens in it.
    val visible = items
        .filter { conv -> hidden[conv.id]?.let { stamp -> conv.updatedAt > stamp } ?: true }
        .sortedByDescending { it.pinned }
    // The visible list hides a conversation until its updatedAt passes the stored hide stamp;
    // conversations with no stamp always show. Sorting by a Boolean in descending order puts
    // pinned rows first. Because the sort is stable, both the pinned and unpinned rows keep the
    // store's order.
    val rowContent = conversationItemContent(visible, visible, { onOpen(it.id) }, scope, graph, context, drafts, openedSwipe, menuFor, deleting)

    Box(Modifier.fillMaxSize().background(c.list)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val me = session?.user
                // Tapping the user's own avatar opens the profile drawer. A null session still
                // draws an avatar, with an empty name and id 0.
                Box(Modifier.clip(CircleShape).clickable { drawer.open() }) {
                    Avatar(me?.avatarUrl, me?.displayName ?: "", me?.id ?: 0L, 34.dp)
                }
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text("消息", color = c.text, style = type.title)
                    onlineCount.value?.let { Text("$it 人在线", color = c.subtle, style = type.caption) }
                }
                Box(Modifier.size(40.dp).clip(CircleShape).clickable { nav.go(SearchRoute) }, contentAlignment = Alignment.Center) {
                    KcIcon(KcIcons.search, c.text, size = 22.dp, contentDescription = "搜索")
                }
            }
            // The error line doubles as a retry button: tapping it reruns the same refresh as the
            // first load.
            error.value?.let { text ->
                Text(
                    "$text（点一下重试）", color = c.danger, style = type.caption,
                    modifier = Modifier.fillMaxWidth().clickable { scope.launch { refreshConversations(graph, refreshing, error) } }.padding(horizontal = 16.dp, vertical = 6.dp),
                )
            }
            when {
                // "Loading" is shown while the list is empty and either nothing has loaded yet or
                // a refresh is running. The empty-state hint appears only after a load finishes
                // with nothing to show.
                visible.isEmpty() && (!loaded || refreshing.value) -> StateText("加载中…")
                visible.isEmpty() -> StateText("还没有会话。去通讯录找人聊聊吧。")
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keys are conversation ids, so remembered row state such as the swipe offset
                    // follows its conversation when the list reorders.
                    items(visible.size, key = { visible[it].id }) { index -> rowContent(this, index) }
                }
            }
        }

        // The lookup uses the full items list, so a conversation that is hidden but still in the
        // store can still show its menu. One that leaves the store closes the menu.
        val menuConv = menuFor.value?.let { id -> items.firstOrNull { it.id == id } }
        if (menuConv != null) {
            // Every menu entry first closes the sheet and then runs its action.
            val close = { menuFor.value = null }
            KcSheet(close, menuConv.name()) {
                SheetRow(if (menuConv.pinned) "取消置顶" else "置顶", { close(); TogglePinnedAction(scope, graph, context, menuConv)() }, KcIcons.pin)
                SheetRow(if (menuConv.quiet) "开启提醒" else "消息免打扰", { close(); ToggleQuietAction(scope, graph, context, menuConv)() }, KcIcons.muted)
                if (menuConv.isGroup) {
                    SheetRow("复制邀请链接", { close(); scope.launch { CopyInviteLink(graph, menuConv, context)() } }, KcIcons.link)
                }
                // Delete or leave does not act directly. It hands the id to the confirm dialog
                // below.
                SheetRow(if (menuConv.isGroup) "退出群聊" else "删除聊天", { close(); deleting.value = menuConv.id }, KcIcons.trash, danger = true)
                Box(Modifier.height(8.dp))
            }
        }
        val deleteConv = deleting.value?.let { id -> items.firstOrNull { it.id == id } }
        if (deleteConv != null) {
            val group = deleteConv.isGroup
            // The title and text cover three cases: leaving a group, closing a temporary chat, or
            // deleting a private chat. Dismissing clears only the delete id, because the sheet
            // already cleared the menu id when it opened this dialog.
            KcConfirm(
                title = if (group) "退出群聊" else if (deleteConv.isTemporary) "关闭临时会话" else "删除聊天",
                text = when {
                    group -> "退出后不再收到这个群的消息。"
                    deleteConv.isTemporary -> "会话会从列表移除，对方之后仍然可以再联系你。"
                    else -> "会清空你这边的聊天记录，对方不受影响。"
                },
                confirmLabel = if (group) "退出" else "删除",
                danger = true,
                onConfirm = ConversationActionCallback(scope, deleting, menuFor, group, graph, deleteConv, context),
                onDismiss = { deleting.value = null },
            )
        }
    }
}
