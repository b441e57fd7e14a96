/*
 * Runs a chat page. It creates a ChatController for the conversation, starts it, stops it on
 * disposal and feeds it the realtime events. It gathers every piece of page state, callback and
 * activity launcher into one call to ChatScreenContent. Effects keep the list in step with the
 * controller: they load older or newer pages as the list edges come into view, mark red packets
 * and mentions once they scroll into view, show controller notices as toasts, and jump to a
 * requested message only after the first load. The helper functions are what the page's content
 * calls to jump to a message, pick images or files, build a report target and detect the swipe
 * gesture.
 */
package ink.kuke.chat.feature.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.SelfDevice
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.model.SELF_CHAT_NAME
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.bots.rememberOpenBotForUser
import ink.kuke.chat.feature.gifts.GiftArrivals
import ink.kuke.chat.feature.gifts.rememberGiftStage
import ink.kuke.chat.feature.groupfiles.describePicked
import ink.kuke.chat.feature.groupplus.FileQuota
import ink.kuke.chat.feature.groupplus.GroupPlusApi
import ink.kuke.chat.feature.selfchat.SelfTransfers
import ink.kuke.chat.feature.selfchat.TransferMeta
import ink.kuke.chat.feature.selfchat.transferOf
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 聊天页：建一个 [ChatController]，备好页面的各种状态和回调，交给 [ChatScreenContent] 画。
 * [focusMessageId] 非空时进来先定位到那条消息。
 */
@Composable
fun ChatScreen(graph: AppGraph, conversationId: Long, onBack: () -> Unit, focusMessageId: Long? = null) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val context = LocalContext.current
    val view = LocalView.current
    val nav = LocalAppNav.current
    val scope = rememberCoroutineScope()
    // A new conversation id builds a new controller, and the DisposableEffect keyed on it stops
    // the old controller before starting the new one.
    val controller = remember(conversationId) { ChatController(graph, conversationId, scope) }
    DisposableEffect(controller) {
        // Drafts.init runs before controller.start within the same effect.
        Drafts.init(context)
        controller.start()
        onDispose { controller.stop() }
    }
    // Realtime events other than new messages (recalls, reactions, polls, pokes, typing…).
    LaunchedEffect(controller) { graph.realtime.events.collect(RealtimeEventCollector(controller, this)) }

    val conversations by graph.conversations.items.collectAsStateWithLifecycle()
    // The conversation can be null until the list contains it, and every check below then treats
    // the chat as not a group.
    val conversation: Conversation? = conversations.firstOrNull { it.id == conversationId }
    val session by graph.session.session.collectAsStateWithLifecycle()
    val me = session?.user
    val myId = me?.id
    val isGroup = conversation?.isGroup == true
    val isSelf = controller.isSelf
    // Staff means owner or admin and applies only in groups.
    val staff = isGroup && (conversation?.myRole == "owner" || conversation?.myRole == "admin")
    val messages = controller.messages
    val pendingItems = controller.outbox.items
    // While the list shows a context window around an older message, outbox rows are hidden and
    // only messages are listed.
    val pendingShown: List<PendingMessage> = if (controller.inContext) emptyList() else pendingItems

    val imageDraft = remember { mutableStateListOf<Uri>() }
    val imageCaption = remember { mutableStateOf("") }
    val acting = remember { mutableStateOf<Message?>(null) }
    val actingPending = remember { mutableStateOf<PendingMessage?>(null) }
    val actingImage = remember { mutableStateOf<String?>(null) }
    val overlay = remember { mutableStateOf<Overlay?>(null) }
    val composerDismiss = remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    val positioning = remember { mutableStateOf(false) }
    // Pairing the message id with a rising sequence number makes a repeat jump to the same message
    // produce a new value, so the flash plays again.
    val flash = remember { mutableStateOf<Pair<Long, Int>?>(null) }
    val flashSeq = remember { mutableIntStateOf(0) }
    val jumpJob = remember { mutableStateOf<Job?>(null) }
    val jumping = remember { mutableStateOf(false) }
    val fileQuota = remember { mutableStateOf<FileQuota?>(null) }
    val fileLockedHint = remember { mutableStateOf<String?>(null) }
    val cardUserId = remember { mutableStateOf<Long?>(null) }
    val upgradeHint = remember { mutableStateOf<String?>(null) }
    val viewing = remember { mutableStateOf<String?>(null) }
    val openTransfer = remember { mutableStateOf<TransferMeta?>(null) }
    val openFile = remember { mutableStateOf<Message?>(null) }
    // repeatTarget is re-derived whenever the message list changes, and the holder is rebuilt per
    // controller.
    val repeat = remember(controller) { derivedStateOf { repeatTarget(messages) } }
    // The list is reversed, with the newest item at index 0, so "at bottom" means item 0 is first
    // visible and scrolled by less than 48 pixels.
    val atBottom = remember { derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset < 48 } }
    val newest = messages.lastOrNull()?.id ?: 0L
    // The mark starts at the newest id seen on first composition and afterwards advances only
    // through the effect below.
    val lastSeenNewest = remember { mutableStateOf(newest) }
    // Whatever arrives while the list sits at the bottom counts as seen.
    LaunchedEffect(atBottom.value, newest) { if (atBottom.value) lastSeenNewest.value = newest }

    val giftStage = rememberGiftStage()
    GiftArrivals(giftStage, messages)
    val openBot = rememberOpenBotForUser(graph)

    // Group members: roles for the sender tags, names for bot mentions.
    var members by remember(conversationId) { mutableStateOf(MemberDirectory.cached(graph, conversationId).orEmpty()) }
    LaunchedEffect(conversationId, isGroup) {
        if (isGroup) runCatching { MemberDirectory.refresh(graph, conversationId) }.onSuccess { members = it }
    }
    val groupIdentity = remember(members, conversation?.levelTitles, conversation?.levelTitlesEnabled) {
        GroupIdentity(
            members.associate { it.id to it.role },
            if (conversation?.levelTitlesEnabled == false) emptyList() else conversation?.levelTitles.orEmpty(),
        )
    }
    val memberNames = remember(members) { members.associate { it.id to it.name } }

    // Scrolling to index 0 shows the newest row, which is where a just-sent message lands.
    val afterSend: () -> Unit = { scope.launch { listState.animateScrollToItem(0) } }
    // In the self chat, a message from another device is not counted as mine even though its
    // sender id matches mine.
    val isMine: (Message) -> Boolean = { m ->
        m.senderId != null && m.senderId == myId && !(isSelf && SelfDevice.fromOtherDevice(m))
    }
    val jumpToMessage: (Long) -> Unit = { id ->
        jumpTo(scope, jumpJob, controller, context, pendingItems, listState, messages, jumping, positioning, flashSeq, flash, id)
    }
    val callbacks = MessageCallbacks(
        onLongPress = { m ->
            actingImage.value = null
            acting.value = m
        },
        onQuote = controller::quoteMessage,
        onOpenImage = { viewing.value = it },
        onReaction = controller::toggleReaction,
        onAvatar = { m ->
            val id = m.senderId
            when {
                // With no sender id, a tap on the avatar does nothing.
                id == null -> Unit
                m.sender?.isBot == true -> openBot(id)
                // In a group the avatar opens a member card; in a direct chat it navigates to the
                // user's page.
                isGroup -> cardUserId.value = id
                else -> nav.go(UserRoute(id))
            }
        },
        onJumpToQuote = jumpToMessage,
        // Double-tapping someone's avatar pokes them.
        onAvatarDoubleTap = { m -> m.senderId?.takeIf { it != myId }?.let(controller::poke) },
        // Long-pressing an avatar in a group @-mentions that member.
        onAvatarLongPress = { m ->
            val id = m.senderId
            if (isGroup && id != null && id != myId) controller.mentionRequest.value = id to m.senderName.orEmpty()
        },
        onVote = { m, poll, ids -> controller.vote(m, poll.id, ids) },
        onClosePoll = { m, poll -> controller.closePoll(m, poll.id) },
        onPollVoters = { _, poll -> overlay.value = Overlay.Voters(poll) },
        canClosePoll = { m -> m.senderId == myId || staff },
        onOpenRedPacket = { _, meta -> overlay.value = Overlay.RedPacket(meta) },
        redPacketState = { controller.redPackets[it] },
        loadRedPacket = { controller.loadRedPacket(it) },
        myId = myId,
        onOpenBundle = { overlay.value = Overlay.Bundle(it) },
        onOpenShare = { m -> shareRouteOf(m)?.let(nav::go) },
        onOpenFile = { openFile.value = it },
        onOpenTransfer = { m -> openTransfer.value = transferOf(m) },
        onButton = controller::interact,
        onToggleSelect = controller::toggleSelected,
        onImageLongPress = { m, url ->
            actingImage.value = url
            acting.value = m
        },
    )
    // Rows still in the outbox only open their own retry/delete menu.
    val pendingCallbacks = MessageCallbacks(
        onLongPress = { m -> actingPending.value = pendingItems.firstOrNull { it.preview.id == m.id } },
        onQuote = {},
        onOpenImage = { viewing.value = it },
        onReaction = { _, _ -> },
        onAvatar = {},
        onJumpToQuote = {},
    )

    // The picker is capped at MAX_IMAGES per launch. The callback drops URIs already in the draft
    // and keeps only what fits: with 7 in the draft and 5 new picks, only 2 are added.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(ChatController.MAX_IMAGES)) { uris ->
        uris.filter { it !in imageDraft }.take(ChatController.MAX_IMAGES - imageDraft.size).forEach(imageDraft::add)
    }
    val takePhoto = rememberTakePhoto { uri -> if (imageDraft.size < ChatController.MAX_IMAGES) imageDraft.add(uri) }
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // A missing quota means no size limit, so every file passes.
        val limit = fileQuota.value?.maxFileBytes
        val (fit, tooBig) = uris.map { describePicked(context, it) }.partition { limit == null || it.size <= limit }
        if (tooBig.isNotEmpty()) toast(context, "${tooBig.size} 个文件超过大小上限，没有发送")
        // The direct-upload flag comes from the group quota, and the list scrolls to the newest
        // row only when sendFiles reports success.
        if (controller.sendFiles(fit, direct = fileQuota.value?.direct == true)) afterSend()
    }
    val pickSelfFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // The limit comes from the last transfer list read, or from the default when there is
        // none.
        val limit = SelfTransfers.lastList?.maxFileBytes ?: SelfTransfers.DEFAULT_MAX_FILE
        val (fit, tooBig) = uris.map { describePicked(context, it) }.partition { it.size <= limit }
        if (tooBig.isNotEmpty()) toast(context, "${tooBig.size} 个文件超过大小上限，没有发送")
        if (controller.sendSelfFiles(fit)) afterSend()
    }

    // Opened from a notification, a search hit or a featured message: go to that message first.
    LaunchedEffect(conversationId, focusMessageId) {
        if (focusMessageId != null) {
            // The jump waits until the controller has finished its first load, so there are
            // messages to search.
            snapshotFlow { controller.initialLoaded.value }.first { it }
            jumpToMessage(focusMessageId)
        }
    }
    // A jump handed back by a page above this chat (a search hit in it): go to that message.
    val handed = ChatJumps.pending.value
    LaunchedEffect(handed) {
        if (handed != null && handed.first == conversationId) {
            // The jump is cleared before waiting, so it is consumed only once even if this effect
            // restarts.
            ChatJumps.pending.value = null
            snapshotFlow { controller.initialLoaded.value }.first { it }
            jumpToMessage(handed.second)
        }
    }
    // Paging: the oldest rows coming into view load the page before them; in a context window,
    // the newest rows coming into view load the page after it. Nothing pages during a jump.
    LaunchedEffect(controller) {
        snapshotFlow {
            val rows = listState.layoutInfo.visibleItemsInfo
            ListProbe(rows.lastOrNull()?.index ?: 0, rows.firstOrNull()?.index ?: 0, jumping.value, controller.contextEdgeId.value, controller.loadingNewer.value)
        }.collect { p ->
            if (p.jumping) return@collect
            // Near the oldest end, a load starts when the last visible index is within 3 of the
            // item count; with 50 items, index 47 triggers loadOlder.
            if (p.last >= listState.layoutInfo.totalItemsCount - 3) controller.loadOlder()
            // A non-null edge id means a context window with newer messages still unloaded, and
            // the load starts when one of the first three rows is visible.
            if (p.edge != null && p.first <= 2 && !p.loadingNewer) controller.loadNewerContext()
        }
    }
    // Red packets and @-mentions that scroll into view count as seen, so their pills drop them.
    LaunchedEffect(myId) { SeenMarks.bind(context, myId) }
    LaunchedEffect(controller) {
        snapshotFlow {
            // Only Long keys are treated as message ids; rows with other keys are ignored.
            val shown = listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? Long }.toSet()
            val packets = controller.pendingRedPackets.filter { it.messageId in shown }.map { it.id }
            val mentions = controller.unreadMentions.filter { it.messageId in shown }.map { it.messageId }
            // Null is emitted when nothing relevant is visible, so the collector is not handed
            // empty lists.
            if (packets.isEmpty() && mentions.isEmpty()) null else packets to mentions
        }.collect(SeenMarkCollector)
    }
    LaunchedEffect(controller) {
        snapshotFlow { controller.notice.value }.collect { text ->
            if (text != null) {
                toast(context, text)
                // The notice is reset after the toast, so the same text can be shown again later.
                controller.notice.value = null
            }
        }
    }

    CompositionLocalProvider(LocalMemberNames provides memberNames) {
        // Every argument is positional, so their order must match ChatScreenContent's parameter
        // list, and the trailing () invokes the composable it returns.
        ChatScreenContent(
            colors, imageDraft, context, pickImages, takePhoto, controller, view, afterSend, graph, conversationId, isGroup,
            giftStage, messages, acting, controller.selecting.value, nav, conversation, onBack, isSelf, staff, callbacks,
            openBot, type, scope, pickSelfFiles, pickFiles, overlay, composerDismiss, pendingShown, listState, repeat,
            isMine, pendingCallbacks, controller.poked.value, me, groupIdentity, SELF_CHAT_NAME, newest, positioning, flash,
            pendingItems, jumpJob, jumping, flashSeq, atBottom, lastSeenNewest, fileQuota, fileLockedHint, cardUserId,
            imageCaption, actingPending, actingImage, upgradeHint, viewing, openTransfer, openFile,
        )()
    }
}

/**
 * 定位到一条消息：不在已加载范围里就先让控制器拉它所在的上下文（期间列表先隐去），滚过去后闪一下。
 * 新的定位会取消还在进行的上一次。
 */
internal fun jumpTo(
    scope: CoroutineScope,
    jumpJob: MutableState<Job?>,
    controller: ChatController,
    context: Context,
    pendingItems: List<PendingMessage>,
    listState: LazyListState,
    messages: List<Message>,
    jumping: MutableState<Boolean>,
    positioning: MutableState<Boolean>,
    flashSeq: MutableIntState,
    flash: MutableState<Pair<Long, Int>?>,
    messageId: Long,
) {
    // A new jump cancels the previous one, and that job's finally block resets its flags.
    jumpJob.value?.cancel()
    jumpJob.value = scope.launch {
        jumping.value = true
        // Whether the message was already loaded decides both whether the list is hidden during
        // the fetch and whether the scroll animates or snaps.
        val loaded = messages.any { it.id == messageId }
        if (!loaded) positioning.value = true
        try {
            // A null note means the message is now in the list.
            val note = controller.jumpTo(messageId)
            // "" means a newer jump took over; any other text explains why the message is missing.
            if (note != null) {
                if (note.isNotEmpty()) toast(context, note)
                return@launch
            }
            val i = messages.indexOfFirst { it.id == messageId }
            if (i < 0) return@launch
            // The list is newest first: pending rows (hidden in a context window), then messages.
            val index = (if (controller.inContext) 0 else pendingItems.size) + (messages.size - 1 - i)
            // The wait gives the list up to one second to lay out enough items; on timeout the
            // scroll is still attempted.
            withTimeoutOrNull(1_000) { snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it > index } }
            if (loaded) listState.animateScrollToItem(index) else listState.scrollToItem(index)
            flashSeq.intValue += 1
            flash.value = messageId to flashSeq.intValue
        } finally {
            // The finally block also runs on cancellation, so the list is not left hidden or
            // paging left blocked.
            positioning.value = false
            jumping.value = false
        }
    }
}

/** 再选几张图（选图器一次最多给 9 张，多出的丢掉）。 */
internal fun pickMoreImages(pickImages: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>) {
    // Launching with ImageOnly uses the same launcher as the first pick, so the cap and duplicate
    // filtering in its callback still apply.
    pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/** 拍一张加进待发的图里；已经有 9 张就不拍了。 */
internal fun shootImage(imageDraft: List<Uri>, context: Context, takePhoto: () -> Unit) {
    if (imageDraft.size >= ChatController.MAX_IMAGES) toast(context, "一次最多发 ${ChatController.MAX_IMAGES} 张图")
    else takePhoto()
}

/** 「我的电脑」里发文件：先取一次临时文件配额（单文件上限），再打开文件选择器。 */
internal fun startSelfFilePick(
    scope: CoroutineScope,
    graph: AppGraph,
    conversationId: Long,
    pickSelfFiles: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    context: Context,
) {
    scope.launch {
        // A failed quota read still lets the user pick; the default limit applies.
        runCatching { SelfTransfers.list(graph, conversationId) }
        // A failure to launch the picker becomes a toast instead of an exception.
        runCatching { pickSelfFiles.launch(arrayOf("*/*")) }.onFailure { toast(context, "打不开文件选择器") }
    }
}

/**
 * 群里发文件要先看群文件额度：没开通或已到期就出提示（管理员可去升级）；可以发就记下额度（单文件上限、
 * 能否直传）再打开文件选择器。私聊直接选。
 */
internal fun startFilePick(
    scope: CoroutineScope,
    context: Context,
    graph: AppGraph,
    conversationId: Long,
    fileQuota: MutableState<FileQuota?>,
    pickFiles: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    fileLockedHint: MutableState<String?>,
) {
    scope.launch {
        // A direct chat, or a conversation not found locally, skips the quota check and opens the
        // picker at once.
        if (graph.conversations.find(conversationId)?.isGroup == true) {
            val quota = try {
                GroupPlusApi(graph).usage(conversationId)
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still ends when its scope is
                // cancelled; any other error becomes a toast and stops the pick.
                if (e is kotlinx.coroutines.CancellationException) throw e
                toast(context, e.userMessage())
                return@launch
            }
            // The quota is stored before the state check, so it is kept even when uploads are
            // locked.
            fileQuota.value = quota
            // "active" proceeds to the picker; "grace" shows the expiry hint; any other state
            // shows the upgrade-required hint.
            when (quota.state) {
                "active" -> Unit
                "grace" -> { fileLockedHint.value = "群升级已到期，群文件暂停上传。续费后可以继续发文件。"; return@launch }
                else -> { fileLockedHint.value = "群文件需要群升级 Pro 及以上才能使用。"; return@launch }
            }
        }
        runCatching { pickFiles.launch(arrayOf("*/*")) }.onFailure { toast(context, "打不开文件选择器") }
    }
}

/** 「更多」菜单里的举报：群举报整个会话，私聊举报对方；对方最近的消息作为可勾选的证据。 */
internal fun reportTargetFor(conversation: Conversation?, conversationId: Long, controller: ChatController, myId: Long?): ReportTarget {
    // The evidence is other people's messages, skipping recalled and system ones, taking the last
    // 20 and reversing them so the newest comes first.
    val evidence = controller.messages.filter { it.senderId != myId && !it.isRecalled && it.type != "system" }.takeLast(20).reversed()
    val peer = conversation?.directUser
    // A group, or a chat with no known peer, reports the whole conversation; the label falls back
    // to the conversation id when there is no name.
    return if (conversation?.isGroup == true || peer == null) {
        ReportTarget("conversation", conversationId, "群聊：" + (conversation?.name() ?: "会话 $conversationId"), conversationId, evidence = evidence)
    } else {
        ReportTarget("user", peer.id, "用户：" + peer.displayName, conversationId, reportedUserId = peer.id, evidence = evidence)
    }
}

/** 在聊天区从右往左划过一段距离（约 96dp）时触发 [onSwipe]，用来打开会话资料页。 */
internal fun Modifier.swipeBackGesture(onSwipe: () -> Unit): Modifier = this.then(
    Modifier.pointerInput(onSwipe) {
        // The 96dp threshold is converted to pixels for the current density.
        val threshold = 96.dp.toPx()
        // The distance is summed per gesture and reset at each drag start.
        var dx = 0f
        detectHorizontalDragGestures(
            onDragStart = { dx = 0f },
            onDragEnd = { if (dx < -threshold) onSwipe() },
            onHorizontalDrag = { _, amount -> dx += amount },
        )
    },
)

/** 复制到剪贴板。 */
fun copyText(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip is plain text labelled "text".
    clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
}
