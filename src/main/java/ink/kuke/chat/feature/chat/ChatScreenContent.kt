/*
 * Draws one chat window and every layer that can sit above it. A column holds the top bar, group
 * and temporary-chat banners, the message list with its floating pills and buttons, the error and
 * typing lines, and a bottom area that is the selection bar, a muted notice or the composer. The
 * caller creates and owns all state, such as `overlay`, `acting`, `cardUserId`, `imageDraft`,
 * `viewing` and `openFile`, and passes it into the constructor. Gestures in the column write to
 * that state. Later children of the outer Box read it and show the matching sheet, dialog or
 * viewer. Search, featured, bookmarks and both pills all share one `jumpTo` call and its state.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.ui.messagePreview
import ink.kuke.chat.feature.gifts.GiftStage
import ink.kuke.chat.feature.gifts.GiftStageArea
import ink.kuke.chat.feature.gifts.GiftStageFullscreen
import ink.kuke.chat.feature.groupannouncement.AnnouncementPopupHost
import ink.kuke.chat.feature.groupfiles.FileMessageSheet
import ink.kuke.chat.feature.groupplus.FeaturedMessagesPage
import ink.kuke.chat.feature.groupplus.FileQuota
import ink.kuke.chat.feature.groupplus.GroupTodoBar
import ink.kuke.chat.feature.selfchat.SelfInfoPage
import ink.kuke.chat.feature.selfchat.TransferMeta
import ink.kuke.chat.feature.selfchat.TransferSheet
import ink.kuke.chat.feature.user.MemberCardSheet
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.ChatSearchRoute
import ink.kuke.chat.ui.shell.GroupAnnouncementsRoute
import ink.kuke.chat.ui.shell.GroupFilesRoute
import ink.kuke.chat.ui.shell.GroupInfoRoute
import ink.kuke.chat.ui.shell.GroupPlusRoute
import ink.kuke.chat.ui.shell.GroupTasksRoute
import ink.kuke.chat.ui.shell.IntimacyRoute
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// 聊天窗口主体：顶栏 / 消息列表 / 输入区，以及叠在上面的各类弹层。
internal class ChatScreenContent(
    private val colors: KcColors,
    private val imageDraft: SnapshotStateList<Uri>,
    private val context: Context,
    private val pickImages: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val takePhoto: () -> Unit,
    private val controller: ChatController,
    private val view: View,
    private val afterSend: () -> Unit,
    private val graph: AppGraph,
    private val conversationId: Long,
    private val isGroup: Boolean,
    private val giftStage: GiftStage,
    private val messages: SnapshotStateList<Message>,
    private val acting: MutableState<Message?>,
    private val selecting: Boolean,
    private val nav: AppNav,
    private val conversation: Conversation?,
    private val onBack: () -> Unit,
    private val isSelf: Boolean,
    private val staff: Boolean,
    private val callbacks: MessageCallbacks,
    private val openBot: (Long) -> Unit,
    private val type: KcType,
    private val scope: CoroutineScope,
    private val pickSelfFiles: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val pickFiles: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val overlay: MutableState<Overlay?>,
    private val composerDismiss: MutableIntState,
    private val pendingShown: List<PendingMessage>,
    private val listState: LazyListState,
    private val repeat: State<Pair<Long, RepeatContent>?>,
    private val isMine: (Message) -> Boolean,
    private val pendingCallbacks: MessageCallbacks,
    private val poked: ChatController.PokeEvent?,
    private val me: User?,
    private val groupIdentity: GroupIdentity,
    private val deviceLabel: String,
    private val newest: Long,
    private val positioning: MutableState<Boolean>,
    private val flash: MutableState<Pair<Long, Int>?>,
    private val pendingItems: SnapshotStateList<PendingMessage>,
    private val jumpJob: MutableState<Job?>,
    private val jumping: MutableState<Boolean>,
    private val flashSeq: MutableIntState,
    private val atBottom: State<Boolean>,
    private val lastSeenNewest: MutableState<Long>,
    private val fileQuota: MutableState<FileQuota?>,
    private val fileLockedHint: MutableState<String?>,
    private val cardUserId: MutableState<Long?>,
    private val imageCaption: MutableState<String>,
    private val actingPending: MutableState<PendingMessage?>,
    private val actingImage: MutableState<String?>,
    private val upgradeHint: MutableState<String?>,
    private val viewing: MutableState<String?>,
    private val openTransfer: MutableState<TransferMeta?>,
    private val openFile: MutableState<Message?>,
) {
    // Reads many snapshot states (`acting`, `overlay`, `imageDraft`, `controller.typing` and
    // others), so any change to one of them recomposes this whole tree. It must be called from
    // composition, because it uses `remember` and `LaunchedEffect`.
    @Composable
    operator fun invoke() {
        // Children of this Box draw in declaration order. Every sheet, dialog and viewer declared
        // after the Column therefore covers the chat, and a later one covers an earlier one.
        Box(Modifier.fillMaxSize()) {
            // The 6dp blur applies only while `acting` holds a message, so the chat goes soft
            // behind the message action layer. `imePadding` lifts the whole column, composer
            // included, above the soft keyboard.
            Column(
                Modifier
                    .fillMaxSize()
                    .blur(if (acting.value != null) 6.dp else 0.dp)
                    .background(colors.chat)
                    .imePadding(),
            ) {
                // In selection mode the usual top bar is replaced by one that shows the selected
                // count and a stop action.
                if (selecting) {
                    SelectionTopBar(controller.selected.size, controller::stopSelecting)
                } else {
                    // Task navigation is offered only in groups. Direct chats pass null.
                    val onTasks: (() -> Unit)? = if (isGroup) {
                        { nav.go(GroupTasksRoute(conversationId)) }
                    } else {
                        null
                    }
                    // The search overlay button is given only to non-group chats. Groups reach
                    // search through the More menu's `search` key, which navigates to a separate
                    // route.
                    val onSearch: (() -> Unit)? = if (!isGroup) {
                        { overlay.value = Overlay.Search }
                    } else {
                        null
                    }
                    // The third callback opens `SelfInfo` for the self chat and the More menu for
                    // every other chat. The last callback opens the intimacy page for the user id
                    // it receives.
                    ChatTopBar(
                        conversation,
                        onBack,
                        { overlay.value = if (isSelf) Overlay.SelfInfo else Overlay.More },
                        onTasks,
                        onSearch,
                        { userId: Long -> nav.go(IntimacyRoute(userId)) },
                        isSelf,
                    )
                }
                if (isGroup && !selecting) {
                    GroupTodoBar(graph, conversationId, conversation?.groupTodo, staff, callbacks.onJumpToQuote)
                }
                // The banner appears only for temporary direct chats. Its callback leaves the
                // screen only when the graph's conversation list already holds an item with this
                // `conversationId`.
                if (conversation != null && conversation.isTemporary && !isGroup && !selecting) {
                    TempConversationBanner(graph, conversation, {
                        if (graph.conversations.items.value.any { it.id == conversationId }) onBack()
                    })
                }
                // `weight(1f)` gives the list area all height left over after the bars above it
                // and the input area below it.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        // 点到列表区域时通知输入区收起面板
                        .pointerInput(Unit) {
                            // Each gesture is watched for its first down only. `requireUnconsumed
                            // = false` means touches already taken by message rows still count.
                            // The down is not consumed, so scrolling and row taps work as usual.
                            // Bumping the counter changes the value passed to the Composer, which
                            // is how the list tells the input area to close its panel.
                            awaitEachGesture {
                                awaitFirstDown(requireUnconsumed = false)
                                composerDismiss.intValue++
                            }
                        }
                        .swipeBackGesture {
                            // The swipe target depends on chat kind. The self chat opens the
                            // `SelfInfo` overlay and a group opens group info. A direct chat opens
                            // the bot page or the user route for its peer, and nothing happens
                            // when `directUser` is null.
                            if (isSelf) {
                                overlay.value = Overlay.SelfInfo
                            } else if (isGroup) {
                                nav.go(GroupInfoRoute(conversationId))
                            } else if (conversation != null) {
                                val directUser = conversation.directUser
                                if (directUser != null) {
                                    if (directUser.isBot) openBot(directUser.id) else nav.go(UserRoute(directUser.id))
                                }
                            }
                        },
                ) {
                    // 列表倒序排布：最新的待发消息在最前，其后是已收到的消息
                    val entries = pendingShown.asReversed().map { ChatEntry(it.preview, it) } +
                        messages.asReversed().map { ChatEntry(it, null) }
                    // While `positioning` is true the target is 0 with a 0ms tween, so the list
                    // vanishes at once. When it turns false the alpha fades back to 1 over 140ms.
                    // This hides the list while a jump reloads and repositions it.
                    val jumpFade by animateFloatAsState(
                        if (positioning.value) 0f else 1f,
                        tween(if (positioning.value) 0 else 140),
                        label = "jumpFade",
                    )
                    // `reverseLayout` puts index 0 at the bottom. The entries above run newest
                    // first. With pending [p1, p2] and messages [m1, m2, m3] they become [p2, p1,
                    // m3, m2, m1], so p2 sits at the bottom and m1 at the top. Item 0 therefore
                    // means the newest pending entry, or the newest message when nothing is
                    // pending.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer { alpha = jumpFade },
                        state = listState,
                        contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 16.dp),
                        reverseLayout = true,
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // A pending entry is keyed by `outbox.keyOf(pending)` and a delivered one
                        // by `outbox.keyOf(message)`. Compose throws on duplicate keys in a lazy
                        // list, so these two mappings must never produce the same key for two
                        // entries on screen together.
                        itemsIndexed(
                            entries,
                            key = { _, entry ->
                                entry.pending?.let { controller.outbox.keyOf(it) }
                                    ?: controller.outbox.keyOf(entry.message)
                            },
                        ) { index, entry ->
                            ChatEntryRow(
                                index, entry, entries, controller, isMine, isGroup, isSelf, pendingCallbacks,
                                callbacks, selecting, poked, me, groupIdentity, deviceLabel, repeat.value,
                                flash.value, view, afterSend,
                            )
                        }
                        // This item comes after all entries, so under the reversed layout it draws
                        // at the top, the oldest end, where older history is fetched.
                        if (controller.loadingOlder.value) {
                            item {
                                Text(
                                    "正在加载更早的消息…",
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 8.dp),
                                    color = colors.subtle,
                                    textAlign = TextAlign.Center,
                                    style = type.caption,
                                )
                            }
                        }
                    }
                    // The newer-messages indicator is not a list item. It floats over the bottom
                    // centre of the list Box, the newest end.
                    if (controller.loadingNewer.value) {
                        Text(
                            "正在加载更新的消息…",
                            Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 4.dp),
                            color = colors.subtle,
                            style = type.caption,
                        )
                    }
                    // Yields a non-null text only for a group whose announcement is not blank. A
                    // blank or null announcement, or a non-group chat, hides the banner.
                    val announcement = conversation?.announcement
                        ?.takeIf { it.isNotBlank() && conversation.isGroup }
                    if (announcement != null) {
                        // A 40dp strip pinned to the top of the list area, 8dp below its edge.
                        // Tapping it opens the group's announcement list.
                        Row(
                            Modifier
                                .align(Alignment.TopCenter)
                                .padding(start = 10.dp, top = 8.dp, end = 10.dp)
                                .fillMaxWidth()
                                .height(40.dp)
                                .shadow(3.dp, RoundedCornerShape(12.dp))
                                .clip(RoundedCornerShape(12.dp))
                                .background(colors.panel)
                                .clickable { nav.go(GroupAnnouncementsRoute(conversationId)) }
                                .padding(start = 12.dp, end = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            KcIcon(KcIcons.announcement, colors.accent, size = 16.dp)
                            // A bold label is followed by the announcement text on a single line.
                            // Overflow is ellipsized, so only the start of a long notice shows
                            // here.
                            Text(
                                buildAnnotatedString {
                                    withStyle(SpanStyle(fontWeight = FontWeight.W700)) { append("群公告") }
                                    append(" · $announcement")
                                },
                                Modifier
                                    .weight(1f)
                                    .padding(start = 8.dp),
                                color = colors.text,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = type.secondary.copy(fontSize = type.secondary.fontSize * 0.962963f),
                            )
                            KcIcon(KcIcons.chevron, colors.subtle, size = 16.dp)
                        }
                    }
                    // Declared after the list and the announcement strip, so gift animations play
                    // on top of both inside the list area.
                    GiftStageArea(giftStage)
                    // The pill column pushes down when an announcement strip shows. The strip
                    // takes 8dp of top padding plus 40dp of height, 48dp in total, so a 56dp
                    // offset leaves an 8dp gap. `hasAnnouncement` repeats the same blank and group
                    // test as `announcement` above, so the two always agree.
                    if (!selecting) {
                        val hasAnnouncement = conversation != null && conversation.isGroup &&
                            !conversation.announcement.isNullOrBlank()
                        Column(
                            Modifier
                                .align(Alignment.TopEnd)
                                .padding(top = if (hasAnnouncement) 56.dp else 10.dp, end = 12.dp),
                            horizontalAlignment = Alignment.End,
                        ) {
                            // Both pills hand their message id to the same `jumpTo` used by
                            // search, featured and bookmarks. They share `jumpJob`, `positioning`
                            // and `flash` with those callers.
                            MentionPill(controller) { id: Long ->
                                jumpTo(
                                    scope, jumpJob, controller, context, pendingItems, listState, messages,
                                    jumping, positioning, flashSeq, flash, id,
                                )
                            }
                            PendingRedPacketPill(controller) { id: Long ->
                                jumpTo(
                                    scope, jumpJob, controller, context, pendingItems, listState, messages,
                                    jumping, positioning, flashSeq, flash, id,
                                )
                            }
                        }
                    }
                    // `&&` binds tighter than `||`, so this reads as (in context, or scrolled up
                    // while newer messages exist) and not selecting. At the bottom with
                    // `inContext` false the button hides. Scrolled up with `newest` 120 and
                    // `lastSeenNewest` 110, it shows. The slide moves by a third of the button's
                    // own height.
                    androidx.compose.animation.AnimatedVisibility(
                        visible = (controller.inContext || !atBottom.value && newest > lastSeenNewest.value) &&
                            !selecting,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(12.dp),
                        enter = fadeIn(tween(160)) + slideInVertically(tween(200)) { it / 3 },
                        exit = fadeOut(tween(140)) + slideOutVertically(tween(160)) { it / 3 },
                    ) {
                        Box(
                            Modifier
                                .size(40.dp)
                                .shadow(3.dp, CircleShape)
                                .clip(CircleShape)
                                .background(colors.panel)
                                .clickable {
                                    // Any jump still running is cancelled first, so two scroll
                                    // coroutines never fight over `listState`. When the list shows
                                    // a loaded context window, `jumpToLatest` runs before the
                                    // scroll. `animateScrollToItem(0)` then lands on the bottom,
                                    // the newest entry, because the layout is reversed.
                                    jumpJob.value?.cancel()
                                    jumpJob.value = scope.launch {
                                        if (controller.inContext) controller.jumpToLatest()
                                        listState.animateScrollToItem(0)
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The shared chevron icon is rotated 90 degrees to mark the
                            // scroll-to-latest action.
                            KcIcon(KcIcons.chevron, colors.accent, Modifier.rotate(90f), size = 18.dp)
                        }
                    }
                }
                // Controller errors show in a line below the list. Tapping the line clears the
                // error.
                val error = controller.error.value
                if (error != null) {
                    Text(
                        error,
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .clickable { controller.error.value = null },
                        color = colors.danger,
                        style = type.caption,
                    )
                }
                // Up to two typers are listed by name. With more, the first two names come first,
                // then the total. Three typers A, B and C give "A、B 等 3 人". The line is hidden
                // during selection.
                if (controller.typing.isNotEmpty() && !selecting) {
                    val names = controller.typing.values.toList()
                    val who = if (names.size > 2) {
                        names.take(2).joinToString("、") + " 等 " + names.size + " 人"
                    } else {
                        names.joinToString("、")
                    }
                    Text(
                        "$who 正在输入…",
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 2.dp),
                        color = colors.muted,
                        style = type.caption,
                    )
                }
                // The composer is withheld only from non-staff members of an all-muted group.
                // Staff, direct chats and unmuted groups keep it.
                val mutedForMe = isGroup && conversation != null && conversation.allMuted && !staff
                // Exactly one bottom area shows, checked in this order: the selection bar, then
                // the muted notice, then the composer.
                if (selecting) {
                    SelectionBar(
                        {
                            // Each selected message becomes one line of its sender name, a
                            // full-width colon and its preview. Lines are joined with newlines and
                            // copied, and selection mode then ends.
                            val text = controller.selectedMessages()
                                .joinToString("\n") { it.senderName + "：" + messagePreview(it) }
                            copyText(context, text)
                            toast(context, "已复制")
                            controller.stopSelecting()
                        },
                        {
                            // Forwarding opens only when something is selected. An empty selection
                            // does nothing and stays in selection mode.
                            val ids = controller.selectedMessages().map { it.id }
                            if (ids.isNotEmpty()) overlay.value = Overlay.Forward(ids)
                        },
                        controller::deleteSelected,
                    )
                } else if (mutedForMe) {
                    Text(
                        "全员禁言中，管理员可以发言",
                        Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(colors.panel)
                            .padding(14.dp),
                        color = colors.muted,
                        style = type.secondary,
                    )
                } else {
                    // Groups get a placeholder that mentions @ reminders. Other chats get a plain
                    // one.
                    val placeholder = if (isGroup) "发消息，@ 可以提醒群成员" else "发消息"
                    // The tool callback handles `image`, `camera` and `file` directly. The self
                    // chat uses its own file picker. Other chats go through the quota-aware
                    // picker, which can set `fileLockedHint`. Any other key maps to an overlay,
                    // and an unknown key sets the overlay to null, closing the one that is open.
                    // `composerDismiss.intValue` is read here, so each tap on the list recomposes
                    // the Composer with the new count.
                    Composer(
                        controller,
                        placeholder,
                        afterSend,
                        isGroup,
                        staff,
                        { tool: String ->
                            when (tool) {
                                "image" -> pickMoreImages(pickImages)
                                "camera" -> shootImage(imageDraft, context, takePhoto)
                                "file" -> if (isSelf) {
                                    startSelfFilePick(scope, graph, conversationId, pickSelfFiles, context)
                                } else {
                                    startFilePick(scope, context, graph, conversationId, fileQuota, pickFiles, fileLockedHint)
                                }
                                else -> overlay.value = when (tool) {
                                    "gift" -> Overlay.GiftSend
                                    "poke" -> Overlay.PokePick
                                    "poll" -> Overlay.PollCreate
                                    "redPacket" -> Overlay.RedPacketSend
                                    else -> null
                                }
                            }
                        },
                        composerDismiss.intValue,
                        isSelf,
                    )
                }
            }

            // A member card opens whenever `cardUserId` is set. Closing it clears the id.
            cardUserId.value?.let { userId ->
                MemberCardSheet(graph, userId, conversationId, { cardUserId.value = null })
            }

            // The image sheet lives exactly as long as `imageDraft` has items. Clearing the draft
            // closes it. Adding images and taking photos are offered only below nine items. At 8
            // both callbacks exist, and at 9 both are null.
            if (imageDraft.isNotEmpty()) {
                val clearDraft = {
                    imageDraft.clear()
                    imageCaption.value = ""
                }
                ImageSendSheet(
                    imageDraft.toList(),
                    imageCaption.value,
                    { imageCaption.value = it },
                    { uri: Uri ->
                        imageDraft.remove(uri)
                        // Removing one image also passes its URI to `CameraShots.delete`.
                        CameraShots.delete(context, uri)
                    },
                    if (imageDraft.size < 9) {
                        { pickMoreImages(pickImages) }
                    } else {
                        null
                    },
                    if (imageDraft.size < 9) {
                        { takePhoto() }
                    } else {
                        null
                    },
                    {
                        // Cancelling passes every draft URI to `CameraShots.delete` and then
                        // clears the draft and caption.
                        for (uri in imageDraft) CameraShots.delete(context, uri)
                        clearDraft()
                    },
                    {
                        // `sendImages` gets a copy of the list, because the draft is cleared right
                        // after. On success the device gives haptic feedback and `afterSend` runs.
                        // On failure every draft URI goes to `CameraShots.delete`. Both paths end
                        // by clearing the draft, which closes the sheet.
                        if (controller.sendImages(imageDraft.toList(), imageCaption.value)) {
                            Haptics.confirm(view)
                            afterSend()
                        } else {
                            for (uri in imageDraft) CameraShots.delete(context, uri)
                        }
                        clearDraft()
                    },
                )
            }

            // A long-pressed pending message offers retry only when it has failed, and it always
            // offers delete. Any chosen action, or a dismiss, clears `actingPending`.
            actingPending.value?.let { pending ->
                val actions = buildList {
                    if (pending.failed) add(MessageAction("retry", "重发", KcIcons.refresh))
                    add(MessageAction("delete", "删除", KcIcons.trash, true))
                }
                // Against the `acting` call below, these positions pass mine as true and staff as
                // false. Reactions are a no-op for pending messages.
                MessageActionsLayer(
                    pending.preview,
                    true,
                    false,
                    isGroup,
                    { _: String -> },
                    { key: String ->
                        when (key) {
                            "retry" -> controller.retryPending(pending)
                            "delete" -> controller.discardPending(pending)
                        }
                        actingPending.value = null
                    },
                    { actingPending.value = null },
                    actions,
                )
            }

            // Choosing a reaction toggles it and closes the layer at once.
            acting.value?.let { message ->
                MessageActionsLayer(
                    message,
                    isMine(message),
                    staff,
                    isGroup,
                    { emoji: String ->
                        controller.toggleReaction(message, emoji)
                        acting.value = null
                    },
                    { key: String ->
                        when (key) {
                            "sticker" -> {
                                // `actingImage` wins when set. Otherwise the image URL is read
                                // from the message content. When neither yields a URL, nothing is
                                // added.
                                val url = actingImage.value ?: Meta.imageUrl(message.content)
                                if (url != null) controller.addToStickers(url)
                            }
                            "transcribe" -> controller.transcribe(message)
                            "delete" -> controller.deleteForMe(message)
                            "feature" -> scope.launch {
                                // The featured_limit error opens the upgrade dialog with its
                                // message. Any other failure shows as the chat error.
                                featureMessage(graph, conversationId, message, context, controller, upgradeHint)
                                // `refreshFeatured` runs after `featureMessage` returns, whether
                                // the feature call succeeded or failed.
                                controller.refreshFeatured()
                            }
                            "recall" -> controller.recall(message)
                            "report" -> {
                                // The report label uses at most the first 48 characters of the
                                // preview. A blank preview falls back to a fixed empty-message
                                // label. The target carries the message id, the conversation and
                                // the sender.
                                val preview = messagePreview(message).take(48)
                                val target = ReportTarget(
                                    "message",
                                    message.id,
                                    "消息：" + preview.ifBlank { "空消息" },
                                    conversationId,
                                    message.id,
                                    message.senderId,
                                )
                                // Reporting swaps the action layer for the report overlay, because
                                // `acting` is cleared after the `when`.
                                overlay.value = Overlay.Report(target)
                            }
                            "select" -> controller.startSelecting(message)
                            "forward" -> overlay.value = Overlay.Forward(listOf(message.id))
                            "copy" -> {
                                copyText(context, message.content)
                                toast(context, "已复制")
                            }
                            "todo" -> scope.launch {
                                setGroupTodo(graph, conversationId, message, context, controller)
                                controller.refreshTodos()
                            }
                            "quote" -> controller.quoteMessage(message)
                            "transcribeHide" -> VoiceTranscripts.collapse(message.id)
                            "bookmark" -> controller.bookmark(message)
                        }
                        acting.value = null
                    },
                    { acting.value = null },
                    null,
                    actingImage.value,
                    deviceLabel,
                    isSelf,
                )
            }

            // Only one overlay shows at a time. `close` resets it to null, and setting a different
            // `Overlay` value replaces the open one.
            val current = overlay.value
            if (current != null) {
                val close = { overlay.value = null }
                when (current) {
                    // The menu clears the overlay before handling the key. Keys that open another
                    // overlay, such as report, featured, clear and bookmarks, then set the new
                    // value in the same pass, and navigation keys leave it null.
                    Overlay.More -> MoreMenu(conversation, close) { key: String ->
                        overlay.value = null
                        when (key) {
                            "report" -> overlay.value = Overlay.Report(
                                reportTargetFor(conversation, conversationId, controller, me?.id)
                            )
                            "search" -> nav.go(ChatSearchRoute(conversationId))
                            "featured" -> overlay.value = Overlay.Featured
                            "info" -> if (isGroup) {
                                nav.go(GroupInfoRoute(conversationId))
                            } else if (conversation != null) {
                                val directUser = conversation.directUser
                                if (directUser != null) {
                                    if (directUser.isBot) openBot(directUser.id) else nav.go(UserRoute(directUser.id))
                                }
                            }
                            "plus" -> nav.go(GroupPlusRoute(conversationId))
                            "clear" -> overlay.value = Overlay.ConfirmClear
                            "files" -> nav.go(GroupFilesRoute(conversationId))
                            "intimacy" -> if (conversation != null) {
                                val directUser = conversation.directUser
                                if (directUser != null) nav.go(IntimacyRoute(directUser.id))
                            }
                            "checkin" -> scope.launch { checkinAndNotify(graph, conversationId, view, context) }
                            "bookmarks" -> overlay.value = Overlay.Bookmarks
                        }
                    }
                    // Picking a search result closes the search page before jumping. The list then
                    // repositions behind the closed overlay.
                    Overlay.Search -> ChatSearchPage(controller, close) { message: Message ->
                        overlay.value = null
                        jumpTo(
                            scope, jumpJob, controller, context, pendingItems, listState, messages,
                            jumping, positioning, flashSeq, flash, message.id,
                        )
                    }
                    // Featured items jump within this chat. The last callback closes the page and
                    // opens group plus on its featured tab.
                    Overlay.Featured -> FeaturedMessagesPage(
                        graph,
                        conversationId,
                        staff,
                        close,
                        { id: Long ->
                            overlay.value = null
                            jumpTo(
                                scope, jumpJob, controller, context, pendingItems, listState, messages,
                                jumping, positioning, flashSeq, flash, id,
                            )
                        },
                        {
                            overlay.value = null
                            nav.go(GroupPlusRoute(conversationId, "featured"))
                        },
                    )
                    // Bookmarks are loaded by the passed lambda. Picking one closes the page and
                    // jumps to that message.
                    Overlay.Bookmarks -> MessageBrowsePage(
                        "本会话收藏",
                        "还没有收藏的消息。长按消息可以收藏。",
                        close,
                        { message: Message ->
                            overlay.value = null
                            jumpTo(
                                scope, jumpJob, controller, context, pendingItems, listState, messages,
                                jumping, positioning, flashSeq, flash, message.id,
                            )
                        },
                        { loadBookmarks(graph, conversationId) },
                        graph,
                    )
                    is Overlay.Bundle -> BundleDetailPage(current.message, close, { url: String -> viewing.value = url })
                    is Overlay.Forward -> ForwardTargetSheet(controller, current.ids.size, close) { targetId: Long, note: String ->
                        scope.launch {
                            forwardAndClose(controller, targetId, current, note, overlay)
                        }
                    }
                    is Overlay.Voters -> PollVotersSheet(controller, current.poll, close)
                    is Overlay.RedPacket -> RedPacketOpenSheet(controller, current.meta, close)
                    // Sending a red packet is blocked with a message under the same condition as
                    // `mutedForMe`: a non-staff member in an all-muted group. Direct chats and
                    // staff get null.
                    Overlay.RedPacketSend -> {
                        val blocked = if (isGroup && conversation != null && conversation.allMuted && !staff) {
                            "群里开了全员禁言，暂时不能发红包"
                        } else {
                            null
                        }
                        RedPacketSendSheet(controller, isGroup, blocked, close)
                    }
                    Overlay.GiftSend -> GiftSheet(controller, conversation, close)
                    Overlay.PollCreate -> PollCreateSheet(controller, close)
                    // Picking a member pokes them and closes the picker.
                    Overlay.PokePick -> MemberPickSheet(controller, "戳一戳谁", true, close) { member: MemberLite ->
                        controller.poke(member.userId)
                        overlay.value = null
                    }
                    // Opening a transfer sets `openTransfer` without clearing the overlay. The
                    // transfer sheet, declared later, draws over the still-open `SelfInfo` page.
                    Overlay.SelfInfo -> SelfInfoPage(
                        graph,
                        conversationId,
                        close,
                        {
                            overlay.value = null
                            nav.go(ChatSearchRoute(conversationId))
                        },
                        { overlay.value = Overlay.ConfirmClear },
                        { meta: TransferMeta -> openTransfer.value = meta },
                    )
                    // The self chat and other chats get different explanations of what clearing
                    // removes.
                    Overlay.ConfirmClear -> {
                        val text = if (isSelf) {
                            "清空后不再显示这些聊天记录。已发出的文件照常保留，到 24 小时后过期。"
                        } else {
                            "只清空你这边的聊天记录，对方不受影响。"
                        }
                        KcConfirm(
                            "清空聊天记录",
                            text,
                            "清空",
                            true,
                            {
                                // `clearHistory` gets an empty completion callback and the dialog
                                // closes right away, without waiting for the clear to finish.
                                controller.clearHistory {}
                                overlay.value = null
                            },
                            close,
                        )
                    }
                    is Overlay.Report -> ReportSheet(controller, current.target, close)
                }
            }

            // Both are declared after the overlays, so announcement popups and fullscreen gifts
            // draw above any open sheet.
            AnnouncementPopupHost(graph, conversationId, isGroup)
            GiftStageFullscreen(giftStage)

            // The viewer comes after the overlays. An image opened from `BundleDetailPage`
            // therefore shows above the bundle page, which stays open beneath it.
            viewing.value?.let { url ->
                ImageViewer(url, { viewing.value = null })
            }

            // `hasFiles` is true when any message's metadata holds a `file` object. `filesVersion`
            // is remembered per `conversationId`, so switching chats gives it a fresh counter that
            // starts at 0.
            val hasFiles = messages.any { it.metadata?.o("file") != null }
            // 文件有变动时递增，用来重新触发下面的刷新
            val filesVersion = remember(conversationId) { mutableStateOf(0) }
            // Keyed on `conversationId`: the collector is cancelled and restarted when the chat
            // changes, and it bumps `filesVersion`.
            LaunchedEffect(conversationId) {
                collectRealtimeEvents(graph, filesVersion)
            }
            // The refresh re-runs when the conversation changes, when file messages first appear,
            // and after every group file update.
            LaunchedEffect(conversationId, hasFiles, filesVersion.value) {
                // Turning `hasFiles` from false to true re-runs the effect, and so does each new
                // `filesVersion` value.
                applyFileCards(hasFiles, graph, conversationId)
            }

            // The transfer sheet shows while `openTransfer` is set and clears it on close.
            openTransfer.value?.let { meta ->
                TransferSheet(graph, conversationId, meta, { openTransfer.value = null })
            }

            // A message without readable file metadata resets `openFile` during composition. The
            // next recomposition finds null, so no sheet is shown for it.
            openFile.value?.let { message ->
                val meta = fileMetaOf(message)
                if (meta != null) {
                    FileMessageSheet(
                        graph,
                        conversationId,
                        meta.id,
                        meta.name,
                        meta.size,
                        meta.isExpired(),
                        meta.contentType,
                        { openFile.value = null },
                    )
                } else {
                    openFile.value = null
                }
            }

            // Staff get an upgrade button that opens group plus. Other members only get a dismiss.
            // Both buttons clear the hint first.
            fileLockedHint.value?.let { hint ->
                KcConfirm(
                    "群文件未解锁",
                    hint,
                    if (staff) "去升级" else "知道了",
                    false,
                    {
                        fileLockedHint.value = null
                        if (staff) nav.go(GroupPlusRoute(conversationId))
                    },
                    { fileLockedHint.value = null },
                )
            }

            // Same pattern as the file hint, except staff go straight to the featured tab of group
            // plus.
            upgradeHint.value?.let { hint ->
                KcConfirm(
                    "精华已达上限",
                    hint,
                    if (staff) "去升级" else "知道了",
                    false,
                    {
                        upgradeHint.value = null
                        if (staff) nav.go(GroupPlusRoute(conversationId, "featured"))
                    },
                    { upgradeHint.value = null },
                )
            }
        }
    }
}
