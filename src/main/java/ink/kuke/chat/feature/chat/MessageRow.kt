/*
 * Draws one chat message row and its pieces: system and recall notices, the avatar, the sender
 * line, the bubble, reactions, a voice transcript, the sending status and an optional "+1" slot.
 * MessageRow decides what surrounds the bubble, and MessageBody picks the bubble by checking the
 * message's metadata and type in a fixed order. The row's long-press action is published through
 * LocalMessageLongPress, so cards nested in the bubble trigger the same menu. The file also holds
 * the dividers drawn between rows, the repeat banner, and small callable wrappers around
 * ChatController's retry and discard of pending messages.
 */
package ink.kuke.chat.feature.chat

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ink.kuke.chat.core.data.SelfDevice
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.ui.clockTime
import ink.kuke.chat.core.ui.listTime
import ink.kuke.chat.core.ui.parseInstant
import ink.kuke.chat.feature.selfchat.DeviceAvatar
import ink.kuke.chat.feature.selfchat.TransferCard
import ink.kuke.chat.feature.selfchat.transferOf
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import java.time.Duration
import kotlin.math.abs

/** 气泡里可长按的部件（卡片、链接卡、文件卡）从这里取长按动作；没有时为 null。 */
val LocalMessageLongPress = compositionLocalOf<(() -> Unit)?> { null }

/** 相邻两条消息的时间间隔（分钟，取绝对值）；任一时间读不出来算 0，不另起时间线。 */
internal fun gapMinutes(older: Message, newer: Message): Long {
    // If either time fails to parse, the result is 0. The gap is truncated to whole minutes and
    // taken as an absolute value, so argument order does not matter. For example, 10:00:00 and
    // 10:07:59 give 7.
    val a = parseInstant(older.createdAt) ?: return 0
    val b = parseInstant(newer.createdAt) ?: return 0
    return abs(Duration.between(a, b).toMinutes())
}

/** 列表里的时间线：今天只写时刻，更早的在前面加上日子（昨天、星期几或月/日）。 */
@Composable
internal fun TimeDivider(createdAt: String) {
    val day = listTime(createdAt)
    val clock = clockTime(createdAt)
    // An unparseable time gives two empty strings and draws nothing.
    if (clock.isEmpty()) return
    // When the day text equals the clock text, the time is shown only once. Otherwise the day
    // comes first, then a space and the clock.
    Text(
        if (day == clock) clock else "$day $clock",
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        color = KcTheme.colors.subtle,
        style = KcTheme.type.caption,
        textAlign = TextAlign.Center,
    )
}

/** 「以下是新消息」分隔线。 */
@Composable
internal fun NewMessagesDivider() {
    val c = KcTheme.colors
    // The two weighted 1 dp lines split the leftover width equally, so the label stays centred.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).height(1.dp).background(c.accent.copy(alpha = 0.3f)))
        Text("以下是新消息", Modifier.padding(horizontal = 10.dp), color = c.accent, style = KcTheme.type.caption)
        Box(Modifier.weight(1f).height(1.dp).background(c.accent.copy(alpha = 0.3f)))
    }
}

/** 末尾连续两条相同时，在最后一条下面出「+1」，点了就跟着发一条一样的。 */
@Composable
internal fun RepeatBanner(view: View, controller: ChatController, content: RepeatContent, afterSend: () -> Unit) {
    Box(Modifier.padding(top = 4.dp)) {
        RepeatPill(active = true) {
            // The haptic and afterSend run only when repeat reports success.
            if (controller.repeat(content)) {
                Haptics.confirm(view)
                afterSend()
            }
        }
    }
}

/** 重发一条失败的待发消息。 */
internal class PendingRetryAction(
    private val pending: PendingMessage?,
    private val controller: ChatController,
) : () -> Unit {
    /**
     * A null pending message makes this a no-op. Implementing () -> Unit lets the instance be
     * passed directly as a click callback.
     */
    override fun invoke() {
        pending?.let(controller::retryPending)
    }
}

/** 撤掉一条待发消息（正在传的也停下）。 */
internal class PendingCancelAction(
    private val pending: PendingMessage?,
    private val controller: ChatController,
) : () -> Unit {
    /**
     * Same shape as the retry action: nothing happens without a pending message.
     */
    override fun invoke() {
        pending?.let(controller::discardPending)
    }
}

/**
 * 一条消息：头像（[self] 为真时画）、群里的发送者名、气泡，以及气泡下的回应、转文字、发送状态和「+1」。
 * 多选时左侧出勾选框，点整行切换勾选；[pokeTrigger]、[flashTrigger] 每变一次，头像晃一下、整行闪一下。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageRow(
    m: Message,
    mine: Boolean,
    showSenderName: Boolean,
    self: Boolean,
    callbacks: MessageCallbacks,
    selecting: Boolean = false,
    selected: Boolean = false,
    pokeTrigger: Int = 0,
    flashTrigger: Int = 0,
    repeat: (@Composable () -> Unit)? = null,
    me: User? = null,
    identity: GroupIdentity? = null,
    pending: PendingMessage? = null,
    onRetryPending: () -> Unit = {},
    onCancelPending: () -> Unit = {},
    deviceLabel: String = "",
) {
    val c = KcTheme.colors
    val type = KcTheme.type
    // System and recalled messages return before any remember or LaunchedEffect, so they never
    // flash or shake.
    if (m.type == "system") {
        SystemNotice(m.content)
        return
    }
    if (m.isRecalled) {
        SystemNotice(if (mine) "你撤回了一条消息" else "${m.senderName} 撤回了一条消息")
        return
    }
    // Remembered per message id, so a reused row does not carry another message's flash.
    val flash = remember(m.id) { Animatable(0f) }
    // The value 0 is the starting value and is skipped, so a row does not flash on first show.
    // Each new non-zero value snaps the accent overlay to alpha 0.28 and fades it to 0 over 1200
    // ms.
    LaunchedEffect(flashTrigger) {
        if (flashTrigger == 0) return@LaunchedEffect
        flash.snapTo(0.28f)
        flash.animateTo(0f, tween(1200))
    }
    val shake = remember(m.id) { Animatable(0f) }
    LaunchedEffect(pokeTrigger) {
        if (pokeTrigger == 0) return@LaunchedEffect
        // The avatar swings through five angles in 70 ms steps, about 350 ms in total, and ends at
        // 0. Only the other party's avatar box reads the rotation.
        for (angle in listOf(-14f, 12f, -8f, 5f, 0f)) shake.animateTo(angle, tween(70))
    }
    // Self-chat rows sent from the computer show the device instead of the sender.
    val fromDevice = !mine && SelfDevice.fromOtherDevice(m)
    // Long press is offered only when menus are enabled, selection mode is off and the message is
    // not still pending. Otherwise it is null, which also turns off the bubble's double-tap quote.
    val longPress: (() -> Unit)? = if (callbacks.menu && !selecting && pending == null) {
        { callbacks.onLongPress(m) }
    } else {
        null
    }
    // The clip comes before the background, so the flash overlay has rounded corners. In selection
    // mode the whole row toggles selection on tap.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(c.accent.copy(alpha = flash.value))
            .then(if (selecting) Modifier.clickable { callbacks.onToggleSelect(m) } else Modifier),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // For your own messages, the weighted Spacer takes all free width, so the check icon stays
        // at the left while the bubble is pushed right.
        if (selecting) {
            KcIcon(
                if (selected) KcIcons.checkCircle else KcIcons.circle,
                if (selected) c.accent else c.subtle,
                Modifier.padding(top = 8.dp, end = 8.dp),
                20.dp,
            )
            if (mine) Spacer(Modifier.weight(1f))
        }
        // The other party's avatar is drawn only when self is true. Its taps are disabled during
        // selection, and a missing sender id becomes 0.
        if (self && !mine) {
            Box(Modifier.graphicsLayer { rotationZ = shake.value }) {
                if (fromDevice) {
                    DeviceAvatar(36.dp)
                } else {
                    Box(
                        Modifier.clip(CircleShape).combinedClickable(
                            enabled = !selecting,
                            onClick = { callbacks.onAvatar(m) },
                            onDoubleClick = { callbacks.onAvatarDoubleTap(m) },
                            onLongClick = { callbacks.onAvatarLongPress(m) },
                        ),
                    ) {
                        Avatar(m.sender?.avatarUrl, m.senderName.orEmpty(), m.senderId ?: 0L, 36.dp)
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
        }
        // The bubble column is capped at 300 dp and aligned to the message's side.
        Column(
            Modifier.widthIn(max = 300.dp),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            // The device label takes precedence over the sender name. The sender name shows only
            // for the other party's messages when showSenderName is set.
            if (fromDevice && deviceLabel.isNotEmpty()) {
                Text(deviceLabel, color = c.muted, style = type.caption, modifier = Modifier.padding(bottom = 3.dp))
            } else if (showSenderName && !mine) {
                SenderLine(m, identity)
            }
            // onClick = {} still counts as a handler, so a plain tap on the bubble does nothing
            // instead of passing through, while a double tap quotes the message.
            CompositionLocalProvider(LocalMessageLongPress provides longPress) {
                Box(
                    if (longPress != null) Modifier.combinedClickable(onClick = {}, onLongClick = longPress, onDoubleClick = { callbacks.onQuote(m) }) else Modifier,
                ) {
                    // A pending file upload draws its own card with cancel and retry in place of
                    // the message body.
                    if (pending?.file != null) {
                        PendingFileCard(pending.file, pending.failed, pending.error, onCancelPending, onRetryPending)
                    } else {
                        MessageBody(m, mine, callbacks)
                    }
                }
            }
            // Reactions the user made are drawn in accent colours, and they cannot be tapped
            // during selection.
            if (m.reactions.isNotEmpty()) {
                FlowRow(
                    Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    m.reactions.forEach { r ->
                        Text(
                            "${r.emoji} ${r.count}",
                            color = if (r.reactedByMe) c.accent else c.muted,
                            style = type.caption,
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(if (r.reactedByMe) c.accentSoft else c.panel)
                                .border(1.dp, if (r.reactedByMe) c.accent.copy(alpha = 0.4f) else c.border, CircleShape)
                                .clickable(enabled = !selecting) { callbacks.onReaction(m, r.emoji) }
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                        )
                    }
                }
            }
            // A transcript shows only when expanded. A null text means transcription is still
            // running, and a blank text means no words were recognised.
            VoiceTranscripts.entries[m.id]?.takeIf { it.expanded }?.let { entry ->
                Text(
                    entry.text?.ifBlank { "（没有听出文字）" } ?: "正在转文字…",
                    color = c.text,
                    style = type.secondary,
                    modifier = Modifier.padding(top = 4.dp).clip(RoundedCornerShape(10.dp)).background(c.panelMuted)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
            // File uploads show their status inside their card, so this line is only for other
            // pending messages.
            if (pending != null && pending.file == null) {
                if (pending.failed) {
                    Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(pending.error ?: "发送失败", color = c.danger, style = type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 160.dp))
                        Text("重发", color = c.accent, style = type.caption, modifier = Modifier.clickable(onClick = onRetryPending).padding(horizontal = 6.dp))
                        Text("删除", color = c.muted, style = type.caption, modifier = Modifier.clickable(onClick = onCancelPending))
                    }
                } else {
                    // Progress is the mean over the attached images. For example, 0.5 and 1.0 give
                    // 0.75, shown as "发送中 75%". No images, or a mean of 0, shows "发送中…".
                    val progress = pending.images.takeIf { it.isNotEmpty() }?.map { it.progress }?.average()?.toFloat()
                    Text(
                        if (progress != null && progress > 0f) "发送中 ${(progress * 100).toInt()}%" else "发送中…",
                        color = c.subtle, style = type.caption, modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }
            repeat?.invoke()
        }
        // Your own avatar prefers the logged-in user's picture and name over those carried on the
        // message.
        if (self && mine) {
            Spacer(Modifier.width(8.dp))
            Avatar(me?.avatarUrl ?: m.sender?.avatarUrl, me?.displayName ?: m.senderName.orEmpty(), m.senderId ?: 0L, 36.dp)
        }
    }
}

/** 群里发送者名一行：群主/管理员标、群头衔或等级头衔跟在名字后面。 */
@Composable
private fun SenderLine(m: Message, identity: GroupIdentity?) {
    val c = KcTheme.colors
    // A role lookup needs both a sender id and group identity data. Only "owner" and "admin" get a
    // label.
    val role = m.senderId?.let { identity?.roles?.get(it) }
    val roleLabel = when (role) {
        "owner" -> "群主"
        "admin" -> "管理员"
        else -> null
    }
    // A custom title wins; otherwise the highest level title the sender's level has reached.
    val title = m.senderTitle?.takeIf { it.isNotBlank() } ?: m.senderLevel?.let { level ->
        identity?.levelTitles?.filter { it.minLevel <= level && it.title.isNotBlank() }?.maxByOrNull { it.minLevel }?.title
    }
    // The name is capped at 180 dp and followed by the role tag, then the title. For example,
    // level titles at minLevel 1, 5 and 10 with sender level 7 give the level-5 title. Blank
    // titles are skipped, and a blank custom title falls through to the level title.
    Row(Modifier.padding(bottom = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(m.senderName.orEmpty(), color = c.muted, style = KcTheme.type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 180.dp))
        listOfNotNull(roleLabel, title).forEach { tag ->
            Text(
                tag, color = c.accent, style = KcTheme.type.caption,
                modifier = Modifier.padding(start = 4.dp).clip(RoundedCornerShape(4.dp)).background(c.accentSoft).padding(horizontal = 4.dp),
            )
        }
    }
}

/**
 * 消息气泡本体（不含头像和名字）：按类型画文件、投票、红包、礼物、聊天记录、语音、图片、机器人富文本、
 * 分享名片或文字（带引用、附图和链接卡）。只读页面也用它。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBody(message: Message, mine: Boolean, callbacks: MessageCallbacks) {
    val c = KcTheme.colors
    val type = KcTheme.type
    // The order of the checks matters. File metadata wins over any type, then transfer. A poll,
    // red packet or gift whose metadata fails to parse falls through to the later branches and may
    // end as a text bubble.
    val file = fileMetaOf(message)
    val transfer = transferOf(message)
    when {
        file != null -> MessageFileCard(file) { callbacks.onOpenFile(message) }
        transfer != null -> TransferCard(transfer) { callbacks.onOpenTransfer(message) }
        message.type == "poll" && pollOf(message) != null -> PollCard(message, pollOf(message)!!, callbacks)
        message.type == "red_packet" && redPacketMetaOf(message) != null -> RedPacketCard(message, redPacketMetaOf(message)!!, callbacks)
        message.type == "gift" && giftMetaOf(message) != null -> GiftCard(giftMetaOf(message)!!)
        message.type == "forward_bundle" -> ForwardCard(message, callbacks)
        message.type == "voice" -> VoiceBubble(message, mine)
        message.type == "image" -> {
            // Stickers are capped at 120 dp and other images at 200 dp.
            val sticker = Meta.isSticker(message)
            MessageImage(message, message.content, if (sticker) 120.dp else 200.dp, callbacks)
        }
        isBotRichMessage(message) -> BotContent(message, callbacks.onButton)
        // The share card branch needs both the share_card key and a card that parses.
        message.metadata?.o("share_card") != null && Meta.card(message) != null -> ShareCardBubble(Meta.card(message)!!) { callbacks.onOpenShare(message) }
        else -> Column(horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            // Plain text bubble: an optional quote on top, then the rich text. Blank content skips
            // the text but still draws the padded bubble.
            Column(
                Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (mine) c.bubbleOut else c.bubbleIn)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // A quote jumps to its source only when it has a message id. A long press on it
                // opens the row's menu.
                Meta.quote(message)?.let { q ->
                    Text(
                        "${q.senderName}：${q.preview}",
                        color = (if (mine) c.onBubbleOut else c.text).copy(alpha = 0.7f),
                        style = type.caption,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .padding(bottom = 6.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background((if (mine) c.onBubbleOut else c.text).copy(alpha = 0.08f))
                            .combinedClickable(enabled = q.messageId != null, onLongClick = LocalMessageLongPress.current) { q.messageId?.let(callbacks.onJumpToQuote) }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
                if (message.content.isNotBlank()) {
                    Text(
                        richText(message, mine, c.accent, c.onBubbleOut),
                        color = if (mine) c.onBubbleOut else c.text,
                        style = type.body,
                    )
                }
            }
            // Attached images sit below the bubble: a single image is capped at 200 dp, and
            // several are drawn as 84 dp thumbnails.
            val images = Meta.images(message)
            if (images.isNotEmpty()) {
                FlowRow(
                    Modifier.padding(top = 4.dp).widthIn(max = 260.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    images.forEach { url -> MessageImage(message, url, if (images.size == 1) 200.dp else 84.dp, callbacks) }
                }
            }
            LinkPreviewCards(message)
        }
    }
}

/** 一张消息图片：点开看大图，长按把这张图交给菜单（可存成表情）。上传中的图先显示本地文件。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageImage(message: Message, raw: String, maxSize: androidx.compose.ui.unit.Dp, callbacks: MessageCallbacks) {
    // A null model leaves the tap without effect. Long press is offered only when menus are
    // enabled. The image is kept between 48 dp and maxSize on each side.
    val model = LocalImages.model(raw)
    AsyncImage(
        model,
        null,
        Modifier
            .sizeIn(minWidth = 48.dp, minHeight = 48.dp, maxWidth = maxSize, maxHeight = maxSize)
            .clip(RoundedCornerShape(10.dp))
            .background(KcTheme.colors.panelMuted)
            .combinedClickable(
                onClick = { model?.let(callbacks.onOpenImage) },
                onLongClick = if (callbacks.menu) ({ callbacks.onImageLongPress(message, raw) }) else null,
            ),
        contentScale = ContentScale.Fit,
    )
}

/** 语音气泡：播放/暂停、时长和声纹；播放进度把声纹染上色。 */
@Composable
private fun VoiceBubble(message: Message, mine: Boolean) {
    val c = KcTheme.colors
    val voice = Meta.voice(message)
    val playing = VoicePlayer.isPlaying(message.id)
    // Progress is shown only for the clip that is currently playing, and a zero duration yields no
    // progress instead of a division by zero. For example, 3000 ms of 12000 ms gives 0.25.
    val fraction = if (VoicePlayer.playingId == message.id && VoicePlayer.durationMs > 0) {
        (VoicePlayer.positionMs.toFloat() / VoicePlayer.durationMs).coerceIn(0f, 1f)
    } else {
        0f
    }
    val ink = if (mine) c.onBubbleOut else c.text
    // Seconds are rounded to the nearest whole second, with a minimum of 1. For example, 1499 ms
    // gives 1, 1500 ms gives 2, and 200 ms gives 1.
    val seconds = ((voice.durationMs + 500) / 1000).coerceAtLeast(1)
    // Longer clips get a wider bubble, from 96 dp up to 220 dp at a minute.
    val width = (96 + seconds.coerceAtMost(60).toInt() * 2).dp
    Row(
        Modifier
            .width(width)
            .clip(RoundedCornerShape(16.dp))
            .background(if (mine) c.bubbleOut else c.bubbleIn)
            .combinedClickable(onLongClick = LocalMessageLongPress.current) { VoicePlayer.toggle(message) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KcIcon(if (playing) KcIcons.pause else KcIcons.play, ink, size = 16.dp)
        // An empty waveform falls back to 12 flat bars of 40. Longer waveforms are cut to their
        // first 24 values.
        val bars = voice.waveform.ifEmpty { List(12) { 40 } }.take(24)
        Row(Modifier.weight(1f).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
            // Bar i counts as played when (i + 1) / n ≤ fraction. For example, 12 bars at 0.25
            // colour the first 3.
            bars.forEachIndexed { i, v ->
                val played = (i + 1f) / bars.size <= fraction
                // The height is 4 + v × 14 / 100 dp, using integer division, with v clamped to
                // 0..100, so bars run from 4 to 18 dp. For example, v = 40 gives 9 dp.
                Box(Modifier.width(2.dp).height((4 + v.coerceIn(0, 100) * 14 / 100).dp).clip(CircleShape).background(ink.copy(alpha = if (played) 1f else 0.45f)))
            }
        }
        Text("$seconds\"", color = ink, style = KcTheme.type.caption)
    }
}

/** 分享进聊天的名片（用户、群、任务、组队、动态、机器人），点开去对应页面。 */
@Composable
private fun ShareCardBubble(card: Meta.Card, onClick: () -> Unit) {
    val c = KcTheme.colors
    Column(
        Modifier
            .widthIn(min = 200.dp, max = 260.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(c.panel)
            .border(1.dp, c.border, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar and its gap appear only when the card has an avatar URL. The avatar is
            // given 0 as its id.
            if (card.avatarUrl != null) {
                Avatar(card.avatarUrl, card.title, 0L, 36.dp)
                Spacer(Modifier.width(10.dp))
            }
            Column {
                Text(card.title, color = c.text, style = KcTheme.type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                card.subtitle?.let { Text(it, color = c.muted, style = KcTheme.type.caption, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            }
        }
        Box(Modifier.fillMaxWidth().padding(top = 8.dp).height(1.dp).background(c.border))
        // The footer names the card's kind. Unknown kinds fall back to the generic "名片".
        Text(
            when (card.kind) {
                "user" -> "个人名片"
                "group" -> "群聊名片"
                "task" -> "任务"
                "teamup" -> "组队名片"
                "post" -> "动态"
                "bot" -> "机器人"
                else -> "名片"
            },
            color = c.subtle, style = KcTheme.type.caption, modifier = Modifier.padding(top = 6.dp),
        )
    }
}
