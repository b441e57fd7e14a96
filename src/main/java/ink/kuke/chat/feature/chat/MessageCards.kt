/*
 * Renders the chat's rich message cards as Compose composables: polls, red packets, gifts, merged
 * forwards and centered system notices. Every card takes its colors and type styles from KcTheme.
 * User actions such as voting, opening, closing the poll and long-pressing go to a
 * MessageCallbacks instance or to the handler supplied by LocalMessageLongPress. PollCard derives
 * each option bar from the vote counts and rebuilds the whole selection before it reports a vote.
 * RedPacketCard asks the callbacks to load state for each packet id, then prefers that loaded
 * state over the static meta field by field. GiftCard plays a one-off entrance animation only for
 * freshly sent gifts.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.ui.parseInstant
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.theme.KcTheme

import java.time.Duration
import java.time.Instant
import kotlin.ranges.coerceAtLeast
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import kotlinx.coroutines.delay
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontStyle
import ink.kuke.chat.feature.gifts.GiftColors
import ink.kuke.chat.feature.gifts.GiftThing
import ink.kuke.chat.feature.gifts.Gifts
import ink.kuke.chat.feature.gifts.Wearer
import ink.kuke.chat.feature.gifts.categoryLabel
import ink.kuke.chat.ui.components.rememberReducedMotion
import ink.kuke.chat.feature.gifts.termLabel
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.ShopRoute
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Spacer

/**
 * Undimmed cover and bottom-strip colors of the red packet card; RedPacketCard blends each toward
 * its CardDim counterpart with lerp as the dim animation runs from 0 to 1.
 */
private val CardLive = Color(0xFFE9493A)
private val CardLiveStrip = Color(0xFFCF3A2C)
private val CardDim = Color(0xFFEC9580)
private val CardDimStrip = Color(0xFFDB7F69)

/**
 * Draws the poll: a header with the mode, anonymity and time left, one tappable bar per option
 * filled in proportion to its votes, and a footer with the voter count and, where allowed, a close
 * action.
 */
@Composable
fun PollCard(message: Message, poll: PollData, callbacks: MessageCallbacks) {
    val c = KcTheme.colors
    val type = KcTheme.type
    val closed = poll.isClosed
    // Highest vote count among the options, or 0 when there are none; it is used only to mark
    // leading options once the poll is closed.
    val maxVotes = poll.options.maxOfOrNull { it.votes } ?: 0
    Column(
        modifier = Modifier.widthIn(min = 240.dp, max = 288.dp)
            .shadow(1.dp, RoundedCornerShape(12.dp))
            .background(c.panel, RoundedCornerShape(12.dp))
            .border(1.dp, c.accent.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KcIcon(KcIcons.poll, c.accent, size = 16.dp)
            Text(
                "\u6295\u7968 · ${if (poll.multiple) "\u591a\u9009" else "\u5355\u9009"}${if (poll.anonymous) " · \u533f\u540d" else ""}",
                color = c.accent, style = type.caption,
                modifier = Modifier.padding(start = 6.dp).weight(1f),
            )
            // A closed poll shows a fixed label; an open one shows the countdown text from
            // remainingLabel.
            Text(if (closed) "\u5df2\u7ed3\u675f" else remainingLabel(poll.closesAt), color = c.muted, style = type.caption)
        }
        Text(poll.title, color = c.text, style = type.rowTitle)
        for (option in poll.options) {
            val mine = option.id in poll.myOptionIds
            // The share is measured against totalVoters, not the sum of votes, so in a
            // multiple-choice poll the shares can add up to more than 100%: with 4 voters, an
            // option holding 3 votes gets 0.75. The bar animates over 520 ms whenever the share
            // changes. It stays at 0 when nobody has voted, which avoids dividing by zero.
            val ratio by animateFloatAsState(
                targetValue = if (poll.totalVoters > 0) option.votes.toFloat() / poll.totalVoters else 0f,
                animationSpec = tween(520),
                label = "pollBar",
            )
            val shape = RoundedCornerShape(8.dp)
            val longPress = LocalMessageLongPress.current
            // Remembered with these keys so the lambda is rebuilt only when the poll, the option
            // or the user's selection changes. The callback receives the complete new selection,
            // not a delta.
            val onVote = remember(poll, mine, option, message, callbacks) {
                {
                    // Multiple choice toggles one id: with [a, b] chosen, tapping b sends [a] and
                    // tapping c sends [a, b, c]. Single choice treats a tap on the user's own
                    // option as withdrawing it, which sends an empty list; a tap on any other
                    // option replaces the selection with that option alone.
                    val next = when {
                        poll.multiple -> if (mine) poll.myOptionIds - option.id else poll.myOptionIds + option.id
                        mine -> emptyList()
                        else -> listOf(option.id)
                    }
                    callbacks.onVote(message, poll, next)
                }
            }
            // Clipping keeps the fill bar inside the rounded shape, and an accent border marks the
            // user's own choices. With enabled false, combinedClickable ignores clicks and long
            // presses alike, so a closed poll reacts to neither.
            Box(
                modifier = Modifier.fillMaxWidth().height(40.dp).clip(shape).background(c.panelMuted)
                    .border(1.dp, if (mine) c.accent else Color.Transparent, shape)
                    .combinedClickable(enabled = !closed, onClick = onVote, onLongClick = longPress),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fill width is a fraction of the row. coerceIn keeps it within 0..1 even if
                // an option's votes exceed totalVoters.
                Box(
                    modifier = Modifier.fillMaxWidth(ratio.coerceIn(0f, 1f)).height(40.dp)
                        .background(c.accent.copy(alpha = if (mine) 0.28f else 0.16f)),
                )
                Row(
                    modifier = Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (mine) KcIcon(KcIcons.check, c.accent, modifier = Modifier.padding(end = 6.dp), size = 16.dp)
                    Text(option.text, color = c.text, style = type.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f))
                    // The percentage is truncated: 0.666 shows as 66. The marker appears only on a
                    // closed poll, on every option tied at the highest count, and never when all
                    // counts are zero.
                    Text(
                        "${(ratio * 100).toInt()}%${if (option.votes == maxVotes && maxVotes > 0 && closed) " \uD83D\uDC51" else ""}",
                        color = c.muted, style = type.caption,
                    )
                }
            }
        }
        // The voter list opens only for a non-anonymous poll with at least one voter. Otherwise
        // the footer text is muted and its click is disabled.
        val viewable = !poll.anonymous && poll.totalVoters > 0
        // Remembered so the click lambda is stable across recompositions for the same message,
        // poll and callbacks.
        val onShowVoters = remember(message, poll, callbacks) { { callbacks.onPollVoters(message, poll) } }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${poll.totalVoters} 人已投${if (viewable) " · 查看投票人" else ""}",
                color = if (viewable) c.accent else c.muted, style = type.caption,
                modifier = Modifier.weight(1f).clickable(enabled = viewable, onClick = onShowVoters),
            )
            // The close action appears only while the poll is open and only when
            // callbacks.canClosePoll allows it for this message.
            if (!closed && callbacks.canClosePoll(message)) {
                val onClose = remember(message, poll, callbacks) { { callbacks.onClosePoll(message, poll) } }
                Text("结束投票", color = c.danger, style = type.caption,
                    modifier = Modifier.clickable(onClick = onClose).padding(4.dp))
            }
        }
    }
}

/**
 * A missing or unparsable closesAt yields a fixed manual-close label. Otherwise the coarsest whole
 * unit is shown, truncated: 1 day 23 h shows as 1 day, and 59 min 59 s shows as 59 minutes.
 * Anything under a minute shows as 1 minute because of coerceAtLeast. A deadline already in the
 * past gives the ended label even if isClosed is still false. The text is computed only when
 * PollCard recomposes and does not count down by itself.
 */
private fun remainingLabel(closesAt: String?): String {
    val at = parseInstant(closesAt) ?: return "\u624b\u52a8\u7ed3\u675f"
    val duration = Duration.between(Instant.now(), at)
    return when {
        duration.isNegative -> "\u5df2\u7ed3\u675f"
        duration.toDays() >= 1 -> "\u5269 ${duration.toDays()} \u5929"
        duration.toHours() >= 1 -> "\u5269 ${duration.toHours()} \u5c0f\u65f6"
        else -> "\u5269 ${duration.toMinutes().coerceAtLeast(1)} \u5206\u949f"
    }
}

/**
 * 红包消息卡片：封面 + 圆形"福"金币印章 + 底部类型色条。
 */
@Composable
fun RedPacketCard(message: Message, meta: RedPacketMeta, callbacks: MessageCallbacks) {
    val type = KcTheme.type
    // 进入组合时加载红包状态
    LaunchedEffect(meta.id) { callbacks.loadRedPacket(meta.id) }
    // Read on every composition and can be null before loading finishes, so each field below falls
    // back to meta.
    val state = callbacks.redPacketState(meta.id)
    // Bumped once after expiry so that endedStatus is read again.
    var tick by remember { mutableIntStateOf(0) }
    val expiresAt = parseInstant(state?.expiresAt)
    // 到期后刷新一次，以重新读取结束状态
    LaunchedEffect(expiresAt, state?.status) {
        // A wait is scheduled only for an active packet with a known expiry. It sleeps until 50 ms
        // past expiry, then bumps tick; if expiry has already passed, nothing happens. A change in
        // expiry or status restarts the effect, and leaving composition cancels the pending delay.
        if (state?.status == "active" && expiresAt != null) {
            val ms = Duration.between(Instant.now(), expiresAt).toMillis()
            if (ms > 0) { delay(ms + 50); tick++ }
        }
    }

    // Keyed on tick as well as state, so after expiry endedStatus is read again from the same
    // state object even when state itself has not changed.
    val endedStatus = remember(state, tick) { state?.endedStatus }
    val myId = callbacks.myId
    // For each field, loaded state wins over meta, and meta is used while state is null or its
    // field is null.
    val chainText = state?.chainText ?: meta.chainText
    val voice = state?.voice ?: meta.voice
    val voiceText = state?.voiceText ?: meta.voiceText
    val targetUserId = state?.targetUserId ?: meta.targetUserId
    val targetName = state?.targetName ?: meta.targetName ?: "Ta"
    // Both flags are false when the packet has no target; otherwise exactly one of them is true.
    val isMine = targetUserId != null && targetUserId == myId
    val isOther = targetUserId != null && !isMine
    // Dimmed once the user has claimed the packet, once it has ended, or when it is exclusive to
    // someone else.
    val dimmed = state?.claimedByMe == true || endedStatus != null || isOther
    val count = state?.count ?: meta.count

    // The first matching branch wins. The user's own claim beats any ended status, so a packet the
    // user claimed that later expired still shows the claimed amount. A finished packet of count 1
    // gets the single-claim wording. The exclusive-packet texts come before the plain voice
    // prompt, so a voice packet aimed at the user shows the exclusive-with-voice text.
    val statusText = when {
        state?.claimedByMe == true -> "已领取 ${state.myAmount} 币"
        endedStatus == "finished" && count == 1 -> "已被领取"
        endedStatus == "finished" -> "已领完"
        endedStatus == "expired" -> "已过期"
        endedStatus == "revoked" -> "已撤回"
        isOther -> "给 $targetName 的专属红包"
        isMine -> if (voice) "给你的专属红包 · 说出口令领取" else "给你的专属红包 · 领取"
        voice -> "按住说出口令领取"
        else -> "领取红包"
    }

    // 已领取、已结束或他人专属时整体压暗
    val dimTarget = if (dimmed) 1f else 0f
    // The same interaction source drives pressScale, shrinking the card to 0.97 while pressed, and
    // the click, which has no ripple because indication is null.
    val source = rememberInteraction()
    // Animates between 0 and 1 over 300 ms. It blends the cover and strip colors and fades the
    // coin seal to 0.65 alpha at full dim.
    val dim by animateFloatAsState(targetValue = dimTarget, animationSpec = tween(300), label = "rpDim")
    val longPress = LocalMessageLongPress.current

    // Tapping always calls onOpenRedPacket, even while dimmed; what happens next is decided by the
    // callbacks.
    Column(
        modifier = Modifier
            .widthIn(min = 232.dp, max = 256.dp)
            .pressScale(source, 0.97f)
            // 压暗时投影变浅
            .shadow(if (dimmed) 0.5.dp else 2.dp, RoundedCornerShape(12.dp), clip = false)
            .clip(RoundedCornerShape(12.dp))
            .combinedClickable(interactionSource = source, indication = null, onLongClick = longPress, onClick = { callbacks.onOpenRedPacket(message, meta) }),
    ) {
        // ── 上部封面 ──
        Box(
            Modifier
                .fillMaxWidth()
                .background(lerp(CardLive, CardDim, dim))
                // 右上角高光圆
                .drawBehind {
                    // The circle is centered just right of and above the cover, with a radius of
                    // 1.1 times its height, so only its lower-left arc shows. For a 240 × 100 px
                    // cover, the center is at (244.8, -35) and the radius is 110.
                    drawCircle(Color.White.copy(alpha = 0.08f), radius = size.height * 1.1f, center = Offset(size.width * 1.02f, -size.height * 0.35f))
                },
        ) {
            Column {
            Row(Modifier.padding(horizontal = 12.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // ── 圆形"福"金币印章，随压暗淡出 ──
                Box(
                    Modifier
                        .size(40.dp)
                        .graphicsLayer { alpha = 1f - dim * 0.35f }
                        .clip(CircleShape)
                        .background(RpColors.CoinFace)
                        .border(1.dp, RpColors.CoinRing.copy(alpha = 0.7f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("福", color = Color(0xFFB0281C), fontSize = 19.sp, fontWeight = FontWeight.W700)
                }
                // 与印章间隔 10dp
                Column(Modifier.padding(start = 10.dp)) {
                    Text(
                        meta.greeting, color = Color.White, style = type.rowTitle,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        statusText,
                        modifier = Modifier.padding(top = 1.dp),
                        color = Color(0xFFFFE9B0).copy(alpha = if (dimmed) 0.95f else 0.9f),
                        style = type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The voice row needs both the voice flag and voiceText. The chain row below is
            // independent, so both rows can appear together.
            if (voice && voiceText != null) {
                Row(
                    Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp).fillMaxWidth()
                        .clip(RoundedCornerShape(7.dp)).background(Color.Black.copy(alpha = 0.14f))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    KcIcon(KcIcons.mic, Color(0xFFFFD98A), size = 12.dp)
                    Text("语音", Modifier.padding(start = 2.dp), color = Color(0xFFFFD98A), fontSize = 11.sp, fontWeight = FontWeight.W600)
                    Text(voiceText, Modifier.padding(start = 6.dp), color = Color.White.copy(alpha = 0.92f), style = type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            if (chainText != null) {
                Row(
                    Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp).fillMaxWidth()
                        .clip(RoundedCornerShape(7.dp)).background(Color.Black.copy(alpha = 0.14f))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("接龙", color = Color(0xFFFFD98A), fontSize = 11.sp, fontWeight = FontWeight.W600)
                    Text(
                        chainText, Modifier.padding(start = 6.dp), color = Color.White.copy(alpha = 0.92f),
                        style = type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            }
        }
        // ── 底部色条：红包图标 + 类型 ──
        Row(
            Modifier.fillMaxWidth().background(lerp(CardLiveStrip, CardDimStrip, dim)).padding(horizontal = 12.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KcIcon(KcIcons.redPacket, Color.White.copy(alpha = 0.8f), size = 12.dp)
            // Only a plain packet shows the fixed brand label: no chain, no voice, no target and a
            // kind other than "lucky". Any other packet gets redPacketKindLabel with its kind and
            // flags.
            val showBrand = chainText == null && !voice && targetUserId == null && (state?.kind ?: meta.kind) != "lucky"
            Text(
                if (showBrand) "Nimbo 红包" else redPacketKindLabel(state?.kind ?: meta.kind, chainText != null, targetUserId != null, voice),
                Modifier.padding(start = 4.dp).weight(1f),
                color = Color.White.copy(alpha = 0.82f),
                style = type.caption,
            )
            // Progress is shown only once state has loaded and the packet has more than one share.
            // claimedCount is capped at count, so 7 claims on a count of 5 show 5/5.
            if (state != null && count > 1) {
                Text("${state.claimedCount.coerceAtMost(count)}/$count", color = Color.White.copy(alpha = 0.82f), style = type.caption)
            }
        }
    }
}

/* ─── 礼物消息卡 ─────────────────────────────────────────────── */

@Composable
fun GiftCard(meta: GiftMeta) {
    // Draws a gift card with a sender-to-recipient header, the gift with a glowing halo, and its
    // name, count, item term and message. When a wearable item is addressed to the user, a footer
    // links to the shop.
    val c = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val reduce = rememberReducedMotion()

    // 只在刚发出（或创建不到 8 秒）时播放入场动画；减弱动效时不播。
    val entering = remember(meta.id) {
        // Decided once per meta.id: the animation plays only without reduced motion, and only when
        // Gifts.isFresh says so or createdAt lies within 8 s of now in either direction. abs means
        // a timestamp 5 s in the future still counts. An unparsable createdAt leaves only isFresh
        // to decide.
        !reduce && (Gifts.isFresh(meta.id) || run {
            val t = parseInstant(meta.createdAt)
            t != null && Duration.between(t, Instant.now()).abs().seconds < 8
        })
    }

    // Comparing the ids with Gifts.meId swaps either name for the second-person word. A blank
    // fromName falls back to a generic sender word, and a missing toName falls back to "Ta".
    val ME = Gifts.meId
    val toMe = meta.toUserId != null && meta.toUserId == ME
    val senderName = if (meta.senderId != null && meta.senderId == ME) "你"
        else meta.fromName.ifBlank { "有人" }
    val toName = if (toMe) "你" else meta.toName ?: "Ta"

    val ROSE = GiftColors.rose
    val GOLD = GiftColors.gold

    // Each Animatable starts at its entrance value, or at its resting value when not entering:
    // enter 1, pop 1, glow 0.47, bump 1. So a card that does not animate is drawn in its final
    // state at once.
    val enter = remember(meta.id) { Animatable(if (entering) 0f else 1f) }
    val pop = remember(meta.id) { Animatable(if (entering) 0.3f else 1f) }
    val glow = remember(meta.id) { Animatable(if (entering) 0f else 0.47f) }
    val bump = remember(meta.id) { Animatable(if (entering) 0.4f else 1f) }

    if (entering) {
        // enter, glow and bump run in parallel child coroutines while pop runs in the effect body.
        // Leaving composition cancels all four animations.
        LaunchedEffect(meta.id) {
            launch { enter.animateTo(1f, tween(900, easing = LinearOutSlowInEasing)) }
            launch { glow.animateTo(0.47f, tween(1500, easing = FastOutSlowInEasing)) }
            // Springs with a damping ratio below 1 overshoot, so the count badge grows from 0.4
            // and the gift from 0.3 past full size before settling back to 1.
            launch { bump.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 320f)) }
            pop.animateTo(1f, spring(dampingRatio = 0.42f, stiffness = 260f))
        }
    }

    val shape = RoundedCornerShape(12.dp)

    Column(
        Modifier
            .graphicsLayer {
                // enter drives three things together: a fade, a rise from 6 dp below and a scale
                // from 0.97 to 1. At enter 0.5 the card has alpha 0.5, sits 3 dp low and is scaled
                // to 0.985.
                alpha = enter.value
                translationY = (1f - enter.value) * 6.dp.toPx()
                val s = enter.value * 0.03f + 0.97f
                scaleX = s; scaleY = s
            }
            .width(252.dp)
            // 外框阴影用 ROSE
            .shadow(
                elevation = 2.dp,
                shape = shape,
                ambientColor = ROSE.copy(alpha = 0.3f),
                spotColor = ROSE.copy(alpha = 0.3f),
            )
            .clip(shape)
            .background(c.panel)
            .drawBehind {
                // Two radial washes are drawn behind the content: rose from the top-left corner
                // with a radius of 0.9 of the width, and gold from the bottom-right corner with a
                // radius of 0.75 of the width.
                val w = size.width; val h = size.height
                drawRect(Brush.radialGradient(
                    listOf(ROSE.copy(alpha = 0.15f), Color.Transparent),
                    center = Offset.Zero, radius = w * 0.9f))
                drawRect(Brush.radialGradient(
                    listOf(GOLD.copy(alpha = 0.14f), Color.Transparent),
                    center = Offset(w, h), radius = w * 0.75f))
            }
            .border(
                width = 1.dp,
                color = ROSE.copy(alpha = if (toMe) 0.45f else 0.22f),
                shape = shape,
            ),
    ) {
        Column(
            Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 11.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {

            // 标签行：「谁 送给 谁」
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    senderName,
                    style = type.caption, fontWeight = FontWeight.W600,
                    color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                Text(" 送给 ", style = type.caption, fontWeight = FontWeight.W600, color = ROSE)
                Text(
                    toName,
                    style = type.caption, fontWeight = FontWeight.W600,
                    color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
            }

            // 主体：左 礼物 + 环境辉光；右 信息列
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(68.dp)
                        .drawBehind {
                            // The halo is gold at the center, rose at 46% of the radius and
                            // transparent from 70%. Its radius is half of the 68 dp box minus 4
                            // dp, so 30 dp. The alphas scale with glow: at the resting 0.47 they
                            // come to 0.2585 gold and about 0.122 rose.
                            drawCircle(
                                Brush.radialGradient(
                                    0f to GOLD.copy(alpha = (0.55f * glow.value).coerceIn(0f, 1f)),
                                    0.46f to ROSE.copy(alpha = (glow.value * 0.26f).coerceIn(0f, 1f)),
                                    0.7f to Color.Transparent,
                                ),
                                radius = size.minDimension / 2 - 4.dp.toPx(),
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    GiftThing(
                        gift = meta.gift, item = meta.item, size = 64.dp,
                        modifier = Modifier.graphicsLayer {
                            scaleX = pop.value; scaleY = pop.value
                            // The gift tilts while small: at pop 0.3 it is rotated -14 degrees,
                            // and during the spring's overshoot above 1 the sign briefly flips.
                            rotationZ = (1f - pop.value) * -20f
                        },
                        wearer = meta.toUserId?.let {
                            // A wearer is passed only when the gift has a recipient id.
                            Wearer(it, meta.toName ?: "Ta", meta.toAvatar)
                        },
                    )
                }

                Column(
                    Modifier.padding(start = 12.dp).weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            meta.name,
                            style = type.rowTitle.copy(fontSize = 15.sp), fontWeight = FontWeight.W700,
                            color = c.text, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        // The count badge appears only for the "gift" kind with a count above 1,
                        // and its scale follows the bump spring.
                        if (meta.kind == "gift" && meta.count > 1) {
                            Text(
                                "×${meta.count}",
                                fontStyle = FontStyle.Italic, fontWeight = FontWeight.W800,
                                fontSize = 17.sp,
                                color = ROSE,
                                modifier = Modifier.padding(start = 6.dp).graphicsLayer {
                                    scaleX = bump.value; scaleY = bump.value
                                },
                            )
                        }
                    }
                    // Shown only when the gift carries an item; it combines the category label
                    // with the term label for durationDays.
                    meta.item?.let { item ->
                        Text(
                            "${categoryLabel(item.category)} · ${termLabel(item.durationDays)}",
                            style = type.caption, color = c.muted,
                        )
                    }
                    meta.message?.let { msg ->
                        Text(
                            msg,
                            style = type.caption.copy(fontSize = 12.5.sp, lineHeight = 18.sp),
                            color = c.text, maxLines = 3, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .padding(top = 2.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(c.text.copy(alpha = 0.05f))
                                .padding(horizontal = 8.dp, vertical = 5.dp),
                        )
                    }
                }
            }
        }

        // 送给我的装扮物品：淡色底 + 上分隔线 + 胶囊"去装扮" → ShopRoute
        if (meta.item != null && toMe) {
            // This strip appears only when the gift carries an item and is addressed to the user;
            // its pill button navigates to ShopRoute.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(ROSE.copy(alpha = 0.06f))
                    .drawBehind {
                        // 上分隔线 1dp ROSE 18%
                        drawLine(
                            color = ROSE.copy(alpha = 0.18f),
                            start = Offset.Zero, end = Offset(size.width, 0f),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }
                    .padding(start = 12.dp, top = 7.dp, end = 8.dp, bottom = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("已经放进你的装扮里", style = type.caption, color = c.muted,
                     modifier = Modifier.weight(1f, fill = true))
                Text(
                    "去装扮",
                    style = type.caption, fontWeight = FontWeight.W600, color = Color.White,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Brush.verticalGradient(listOf(GiftColors.roseHi, ROSE)))
                        .clickable { nav.go(ShopRoute) }
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                )
            }
        }
    }
}

/** 合并转发卡片。 */
@Composable
fun ForwardCard(message: Message, callbacks: MessageCallbacks) {
    val c = KcTheme.colors
    val t = KcTheme.type
    // When forwardOf returns null, the card renders nothing.
    val bundle = forwardOf(message) ?: return
    Column(
        modifier = Modifier
            .widthIn(220.dp, 270.dp)
            .shadow(1.dp, RoundedCornerShape(12.dp))
            .background(c.panel, RoundedCornerShape(12.dp))
            .combinedClickable(onClick = { callbacks.onOpenBundle(message) }, onLongClick = LocalMessageLongPress.current)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(bundle.title, style = t.rowTitle, color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A blank or missing note is skipped.
        bundle.note?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = t.caption, color = c.accent, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // At most three item previews are shown. The footer count comes from bundle.count, not
        // from the number of previews.
        bundle.items.take(3).forEach { item ->
            Text("${item.senderName}：${forwardItemPreview(item)}", style = t.caption, color = c.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A 1 dp divider between the previews and the footer.
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.border))
        Text("查看 ${bundle.count} 条聊天记录", style = t.caption, color = c.subtle)
    }
}

/** 系统提示气泡。 */
@Composable
internal fun SystemNotice(text: String) {
    val c = KcTheme.colors
    val t = KcTheme.type
    // Centers a small pill with a translucent border-colored background across the full width.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(
            text,
            style = t.caption,
            color = c.subtle,
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(c.border.copy(alpha = 0.4f))
                .padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}
