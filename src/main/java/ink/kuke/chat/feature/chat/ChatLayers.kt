/*
 * Builds the overlays that sit on top of a chat: the long-press menu for a message, the sheet for
 * sending picked images, a single-image viewer, a member picker and the gift flow.
 * MessageActionsLayer takes its buttons from defaultActions unless the caller passes an explicit
 * list, and it reports each tap as the action's key string through onAction. MemberPickSheet loads
 * members through controller.graph.api, and the query text decides between the plain list endpoint
 * and the search endpoint. GiftSheet chains MemberPickSheet into GiftSendSheet through one shared
 * recipient state and hands any returned message to the controller.
 */
package ink.kuke.chat.feature.chat

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ink.kuke.chat.core.data.SelfDevice
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.ui.messagePreview
import ink.kuke.chat.feature.gifts.GiftRecipient
import ink.kuke.chat.feature.gifts.GiftSendSheet
import ink.kuke.chat.feature.selfchat.transferOf
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcButton
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import java.net.URLEncoder
import kotlinx.coroutines.delay

/** 一条消息默认能做的操作（长按菜单）。 */
private fun defaultActions(message: Message, mine: Boolean, staff: Boolean, isGroup: Boolean, isSelf: Boolean, image: String?): List<MessageAction> = buildList {
    // Quote is always the first entry; each key is what the menu passes to onAction, and the label
    // is only what the user sees.
    add(MessageAction("quote", "回复", KcIcons.quote))
    if (message.type == "text" && message.content.isNotBlank()) add(MessageAction("copy", "复制", KcIcons.copy))
    // A non-null transferOf result marks a file-transfer message, and those messages get neither
    // forward nor multi-select.
    if (transferOf(message) == null) {
        add(MessageAction("forward", "转发", KcIcons.forward))
        add(MessageAction("select", "多选", KcIcons.checkSquare))
    }
    add(MessageAction("bookmark", "收藏", KcIcons.bookmark))
    // A non-null image means one picture inside the message was long-pressed, so the sticker
    // action is offered even when the message type is not image.
    if (image != null || message.type == "image") add(MessageAction("sticker", "添加到表情", KcIcons.imagePlus))
    if (message.type == "voice") {
        // The two keys are exclusive, so the menu offers either show or hide depending on whether
        // the transcript for this message id is already expanded.
        if (VoiceTranscripts.expanded(message.id)) add(MessageAction("transcribeHide", "收起文字", KcIcons.eyeOff))
        else add(MessageAction("transcribe", "转文字", KcIcons.edit))
    }
    if (isGroup && staff) {
        add(MessageAction("feature", if (message.featured) "取消精华" else "设为精华", KcIcons.star))
        add(MessageAction("todo", "设为群待办", KcIcons.listChecks))
    }
    // The server decides whether a recall is still allowed; staff may recall others in a group.
    if (mine || (isGroup && staff)) add(MessageAction("recall", "撤回", KcIcons.refresh))
    // The trailing true marks the action as dangerous, which draws its icon and label in the
    // danger colour.
    add(MessageAction("delete", "删除", KcIcons.trash, true))
    // Report is hidden for the user's own messages and everywhere in the self chat.
    if (!mine && !isSelf) add(MessageAction("report", "举报", KcIcons.flag, true))
}

/**
 * 长按消息弹出的操作层：背景压暗，上面一行回应表情（[actions] 为 null 时才有），中间是这条消息的预览，
 * 下面是操作按钮。[actions] 给了就只显示这些（待发消息的重发/删除）。点背景或返回关闭。
 */
@Composable
internal fun MessageActionsLayer(
    message: Message,
    mine: Boolean,
    staff: Boolean,
    isGroup: Boolean,
    onReact: (String) -> Unit,
    onAction: (String) -> Unit,
    onDismiss: () -> Unit,
    actions: List<MessageAction>?,
    actingImage: String? = null,
    deviceLabel: String = "",
    isSelf: Boolean = false,
) {
    val c = KcTheme.colors
    val type = KcTheme.type
    // While this layer is composed, the back key closes the layer instead of leaving the chat.
    BackHandler(onBack = onDismiss)
    // An explicit list fully replaces the defaults; nothing is merged.
    val list = actions ?: defaultActions(message, mine, staff, isGroup, isSelf, actingImage)
    // The reaction picker shares this flag, and while it is true the preview and buttons below are
    // not drawn, so the picker gets the space.
    var expanded by remember { mutableStateOf(false) }
    // The scrim consumes taps with no ripple, and a tap on the scrim calls onDismiss.
    BoxWithConstraints(
        Modifier.fillMaxSize().background(c.scrim)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The measured width sizes both the reaction picker and the action cells, so the cells
        // follow the screen width rather than a fixed size.
        val width = maxWidth
        Column(
            Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Reactions appear only with the default menu and never on a recalled message.
            if (actions == null && !message.isRecalled) {
                // Subtracting 32dp accounts for the 16dp horizontal padding on each side of the
                // column.
                ReactionPicker(message, expanded, { expanded = it }, width - 32.dp, onReact)
            }
            if (!expanded) {
                // Mine shows "我"; in the self chat, a message from another device shows the device
                // label; any other message shows the sender name, or an empty string when the name
                // is null.
                val sender = when {
                    mine -> "我"
                    isSelf && SelfDevice.fromOtherDevice(message) -> deviceLabel
                    else -> message.senderName.orEmpty()
                }
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.panel).padding(14.dp),
                ) {
                    Text(sender, color = c.muted, style = type.caption)
                    Text(
                        actingImage?.let { "[图片]" } ?: messagePreview(message),
                        color = c.text, style = type.body, maxLines = 4, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                FlowRow(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.panel).padding(8.dp),
                    horizontalArrangement = Arrangement.Start,
                ) {
                    list.forEach { action ->
                        Column(
                            Modifier.width((width - 48.dp) / 4).clip(RoundedCornerShape(10.dp))
                                .clickable { onAction(action.key) }.padding(vertical = 10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            KcIcon(action.icon, if (action.danger) c.danger else c.text, size = 22.dp)
                            Text(action.label, color = if (action.danger) c.danger else c.muted, style = type.caption, modifier = Modifier.padding(top = 4.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * 选好图后的发送面板：缩略图（可逐张去掉）、再选/拍照（为 null 时已满 9 张）、说明文字、发送。
 */
@Composable
internal fun ImageSendSheet(
    uris: List<Uri>,
    caption: String,
    onCaption: (String) -> Unit,
    onRemove: (Uri) -> Unit,
    onAddMore: (() -> Unit)?,
    onCamera: (() -> Unit)?,
    onCancel: () -> Unit,
    onSend: () -> Unit,
) {
    val c = KcTheme.colors
    // The title carries the current count, so removing a thumbnail updates it.
    KcSheet(onCancel, "发送 ${uris.size} 张图片") {
        LazyRow(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 20.dp),
        ) {
            // Thumbnails are keyed by URI string, so keys must be unique; the picker callback in
            // ChatScreen skips URIs already in the draft.
            items(uris, key = { it.toString() }) { uri ->
                Box(Modifier.size(96.dp).clip(RoundedCornerShape(10.dp)).background(c.panelMuted)) {
                    AsyncImage(uri, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    Box(
                        Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp).clip(CircleShape)
                            .background(c.scrim).clickable { onRemove(uri) },
                        contentAlignment = Alignment.Center,
                    ) { KcIcon(KcIcons.close, c.onFill, size = 12.dp, contentDescription = "去掉") }
                }
            }
            // The add and camera tiles follow the thumbnails only when their callbacks are
            // non-null, and each uses a fixed key.
            listOfNotNull(onAddMore?.let { Triple("add", KcIcons.imagePlus, it) }, onCamera?.let { Triple("camera", KcIcons.camera, it) }).forEach { (key, icon, action) ->
                item(key = key) {
                    Box(
                        Modifier.size(96.dp).clip(RoundedCornerShape(10.dp)).background(c.panelMuted).clickable(onClick = action),
                        contentAlignment = Alignment.Center,
                    ) { KcIcon(icon, c.muted, size = 26.dp) }
                }
            }
        }
        SheetForm {
            KcTextField(caption, onCaption, "说点什么（可选）", Modifier.fillMaxWidth(), singleLine = false)
            // Sending stays disabled once every image has been removed, even if a caption is
            // typed.
            KcButton("发送", onSend, Modifier.fillMaxWidth(), enabled = uris.isNotEmpty())
        }
    }
}

/** 看大图。 */
@Composable
fun ImageViewer(url: String, onDismiss: () -> Unit) {
    // A locally held model for the URL is used when LocalImages has one; otherwise the URL itself
    // is used, shown as a one-item gallery at index 0.
    ink.kuke.chat.feature.feed.ImageViewer(listOf(LocalImages.model(url) ?: url), 0, onDismiss)
}

/**
 * 选一位群成员（戳一戳、专属红包、送礼）：可按名字搜。[excludeMe] 时不列出自己。
 */
@Composable
internal fun MemberPickSheet(
    controller: ChatController,
    title: String,
    excludeMe: Boolean,
    onDismiss: () -> Unit,
    onPick: (MemberLite) -> Unit,
) {
    val c = KcTheme.colors
    var query by remember { mutableStateOf("") }
    var members by remember { mutableStateOf<List<MemberLite>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The effect is keyed on the query, so each change cancels the running effect, including its
    // pending delay and any request in flight.
    LaunchedEffect(query) {
        // Typing waits 250 ms before searching, and each keystroke restarts the wait.
        if (query.isNotBlank()) delay(250)
        val cid = controller.conversationId
        runCatching {
            val q = query.trim()
            // An empty trimmed query lists the first 100 members. Any other query goes to the
            // search endpoint with a limit of 50, with the text URL-encoded as UTF-8.
            val body = if (q.isEmpty()) controller.graph.api.get("/conversations/$cid/members?limit=100&offset=0")
            else controller.graph.api.get("/conversations/$cid/members/search?q=${URLEncoder.encode(q, "UTF-8")}&limit=50")
            parseMemberPage(body).items
        }.onSuccess { list ->
            error = null
            // Leaving out the caller compares against controller.myId, so that id must be known
            // for the filter to remove anyone.
            members = if (excludeMe) list.filter { it.userId != controller.myId } else list
        }.onFailure { error = ink.kuke.chat.core.net.userMessage(it) }
    }
    KcSheet(onDismiss, title) {
        KcTextField(query, { query = it }, "搜索成员", Modifier.fillMaxWidth().padding(horizontal = 20.dp))
        val list = members
        when {
            // The error text replaces the list only while nothing has loaded yet; after a failed
            // search, the earlier results stay visible.
            error != null && list == null -> StateText(error!!, danger = true)
            list == null -> StateText("加载中…")
            list.isEmpty() -> StateText("没有找到成员")
            else -> LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp).padding(top = 8.dp)) {
                items(list, key = { it.userId }) { member ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(member) }.padding(horizontal = 20.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(member.avatarUrl, member.name, member.userId, 38.dp)
                        Text(member.name, color = c.text, style = KcTheme.type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 12.dp).weight(1f))
                        // An owner gets only the owner tag, even if also flagged as admin.
                        when {
                            member.isOwner -> Text("群主", color = c.accent, style = KcTheme.type.caption)
                            member.isAdmin -> Text("管理员", color = c.accent, style = KcTheme.type.caption)
                        }
                    }
                }
            }
        }
    }
}

/**
 * 聊天里送礼：私聊直接送给对方；群里先选一位成员（送礼面板里也能换人）。送出后把回来的礼物消息接进列表。
 */
@Composable
internal fun GiftSheet(controller: ChatController, conversation: Conversation?, onDismiss: () -> Unit) {
    val peer = conversation?.directUser
    // The recipient resets when the conversation id changes. In a direct chat the peer starts as
    // the recipient; in a group the recipient starts as null.
    var recipient by remember(conversation?.id) {
        mutableStateOf(peer?.let { GiftRecipient(it.id, it.displayName, it.avatarUrl, it.isBirthdayToday) })
    }
    // The flow opens on the picker exactly when no recipient is known yet.
    var picking by remember { mutableStateOf(recipient == null) }
    if (picking) {
        // Closing the picker ends the whole gift flow if nobody is chosen yet; otherwise it
        // returns to the send sheet with the current recipient.
        MemberPickSheet(controller, "送礼给谁", true, { if (recipient == null) onDismiss() else picking = false }) { member ->
            recipient = GiftRecipient(member.userId, member.name, member.avatarUrl)
            picking = false
        }
    } else {
        GiftSendSheet(
            controller.graph,
            recipient,
            controller.conversationId,
            if (conversation?.isGroup == true) ({ picking = true }) else null,
            onDismiss,
        ) { result -> result.message?.let(controller::accept) }
    }
}
