package ink.kuke.chat.feature.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.ui.parseInstant
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.delay
import java.time.Duration
import java.time.Instant

/** 红包卡片正常态与压暗态的封面 / 底部色条配色。 */
private val CardLive = Color(0xFFE9493A)
private val CardLiveStrip = Color(0xFFCF3A2C)
private val CardDim = Color(0xFFEC9580)
private val CardDimStrip = Color(0xFFDB7F69)

/**
 * 红包消息卡片：封面 + 圆形"福"金币印章 + 底部类型色条。
 */
@Composable
fun RedPacketCard(message: Message, meta: RedPacketMeta, callbacks: MessageCallbacks) {
    val type = KcTheme.type
    // 进入组合时加载红包状态
    LaunchedEffect(meta.id) { callbacks.loadRedPacket(meta.id) }
    // This is null until the load returns, so each field below falls back to meta.
    val state = callbacks.redPacketState(meta.id)
    var tick by remember { mutableIntStateOf(0) }
    val expiresAt = parseInstant(state?.expiresAt)
    // 到期后刷新一次，以重新读取结束状态
    LaunchedEffect(expiresAt, state?.status) {
        if (state?.status == "active" && expiresAt != null) {
            val ms = Duration.between(Instant.now(), expiresAt).toMillis()
            // The extra 50 ms makes the wake-up land just after the expiry instant. Bumping tick
            // then forces the remember below to read endedStatus again. If the expiry has already
            // passed, nothing is scheduled.
            if (ms > 0) { delay(ms + 50); tick++ }
        }
    }

    // tick is a key so this value is read again when the expiry timer fires. Keyed on state alone,
    // it would stay cached until the state object changes.
    val endedStatus = remember(state, tick) { state?.endedStatus }
    val myId = callbacks.myId
    val chainText = state?.chainText ?: meta.chainText
    val voice = state?.voice ?: meta.voice
    val voiceText = state?.voiceText ?: meta.voiceText
    val targetUserId = state?.targetUserId ?: meta.targetUserId
    val targetName = state?.targetName ?: meta.targetName ?: "Ta"
    // A null target means the packet is not exclusive, so isMine and isOther are both false.
    val isMine = targetUserId != null && targetUserId == myId
    val isOther = targetUserId != null && !isMine
    val dimmed = state?.claimedByMe == true || endedStatus != null || isOther
    val count = state?.count ?: meta.count

    // Order matters: the viewer's own claim wins over every ended status, and an ended packet
    // shows its end reason before any exclusive-target text. A finished single-share packet reads
    // "已被领取" rather than "已领完".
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
    val source = rememberInteraction()
    // dim runs from 0 to 1 over 300 ms. It is the lerp fraction for both card colours and drives
    // the seal alpha, which is 1 − 0.35 × 1 = 0.65 when fully dimmed.
    val dim by animateFloatAsState(targetValue = dimTarget, animationSpec = tween(300), label = "rpDim")
    val longPress = LocalMessageLongPress.current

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
                    // The centre sits past the right edge and above the top, so only an arc shows
                    // in the corner. With a height of 64, the radius is about 70 and the centre y
                    // is about −22.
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
                        .background(RpColors.coinFace)
                        .border(1.dp, RpColors.coinRing.copy(alpha = 0.7f), CircleShape),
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
            // The brand label appears only for a plain packet: no chain, no voice, no target, and
            // a kind other than "lucky".
            val showBrand = chainText == null && !voice && targetUserId == null && (state?.kind ?: meta.kind) != "lucky"
            Text(
                if (showBrand) "Nimbo 红包" else redPacketKindLabel(state?.kind ?: meta.kind, chainText != null, targetUserId != null, voice),
                Modifier.padding(start = 4.dp).weight(1f),
                color = Color.White.copy(alpha = 0.82f),
                style = type.caption,
            )
            // The counter needs the loaded state and appears only when there is more than one
            // share.
            if (state != null && count > 1) {
                // The claimed count is capped for display, so a claimedCount of 6 with count 5
                // shows "5/5".
                Text("${state.claimedCount.coerceAtMost(count)}/$count", color = Color.White.copy(alpha = 0.82f), style = type.caption)
            }
        }
    }
}
