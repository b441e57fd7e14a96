package ink.kuke.chat.feature.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.ui.theme.KcTheme
import kotlin.math.round

/** 合并转发卡片。 */
@Composable
fun ForwardCard(message: Message, callbacks: MessageCallbacks) {
    val c = KcTheme.colors
    val t = KcTheme.type
    // A message without a forward bundle renders nothing.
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
        // A blank note is skipped, so it takes no line.
        bundle.note?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = t.caption, color = c.accent, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // At most three preview lines are shown; the footer still reports the bundle's full count.
        bundle.items.take(3).forEach { item ->
            Text("${item.senderName}：${forwardItemPreview(item)}", style = t.caption, color = c.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.border))
        Text("查看 ${bundle.count} 条聊天记录", style = t.caption, color = c.subtle)
    }
}

/** 下注卡片：选中后实时涨点。 */
@Composable
fun RedPacketCard(message: Message, meta: RedPacketMeta, callbacks: MessageCallbacks) {
    val c = KcTheme.colors
    val t = KcTheme.type
    // Either the bet flag or a local open time marks the card settled, which pins the value at 15.
    val claimed = meta.claimed || message.openedAt != null
    // The target is 0 to 15: the opened/count share scaled to 15 (2 of 4 opened gives 7.5). A
    // count of zero or less shows 0 rather than dividing by zero, and minOf caps the value when
    // opened exceeds count. The displayed value eases toward each new target.
    val pct by animateFloatAsState(when {
        meta.count <= 0 -> 0f
        claimed -> 15f
        else -> minOf(15f, meta.opened.toFloat() / meta.count.toFloat() * 15f)
    }, label = "bet")
    // Hot starts above 10, which is two thirds of the 15 ceiling.
    val hot = pct > 10f
    val bet = 3000

    Row(
        modifier = Modifier
            .size(width = 240.dp, height = 96.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(
                Brush.verticalGradient(0f to c.accent, 1f to c.accentDeep),
            )
            .clickable { callbacks.onStartBet(message) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .weight(1f),
        ) {
            Text(
                "赌    狗", style = Insets.bubble, fontWeight = FontWeight.Black,
                color = Color.White.copy(alpha = .9f), letterSpacing = 1.sp,
            )
            Text(
                "${meta.opened}/${meta.count} 人上车", style = t.caption,
                color = Color.White.copy(alpha = .7f),
            )
        }
        Column(
            modifier = Modifier.padding(end = 14.dp).size(width = 112.dp, height = 80.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Box(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(c.panel)
                    .border(1.dp, c.border, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                // Settled is checked before hot, so a settled card never shows the hot label.
                Text(
                    text = when {
                        // With bet at 3000 this reads +9000.
                        claimed -> "已平仓 +${bet * 3}"
                        hot -> "杀单!!! 爆仓"
                        else -> "选中下注 +15点/10秒"
                    },
                    style = t.caption, fontWeight = FontWeight.Black,
                    color = if (hot || claimed) c.accent else c.text,
                )
            }
            Spacer(Modifier.height(5.dp))
            Text(
                text = when {
                    claimed -> "已平仓"
                    // This is reached only while unsettled with opened at least count, because
                    // only that case makes pct reach 15.
                    pct >= 15f -> "结算中..."
                    else -> "+${formatPct(pct)}%"
                },
                style = t.caption, fontWeight = FontWeight.Black, color = Color.White, maxLines = 1,
            )
        }
    }
}

/**
 * Rounds to one decimal and drops a trailing ".0", so 7.46 shows as "7.5" and 10.04 shows as "10".
 */
private fun formatPct(value: Float): String {
    val rounded = round(value * 10f) / 10f
    val whole = rounded.toInt()
    return if (whole.toFloat() == rounded) whole.toString() else rounded.toString()
}

/** 系统提示气泡。 */
@Composable
private fun SystemNotice(text: String) {
    val c = KcTheme.colors
    val t = KcTheme.type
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
