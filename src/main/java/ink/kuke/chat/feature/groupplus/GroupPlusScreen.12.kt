package ink.kuke.chat.feature.groupplus

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import ink.kuke.chat.core.ui.parseInstant
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon

/** 轻提示块。 */
@Composable
fun PlusNote(
    text: String,
    modifier: Modifier = Modifier,
    tone: NoteTone = NoteTone.Info,
    icon: ImageVector? = null,
    strong: Boolean = false,
) {
    val k = plusInk()
    // strong changes the colour only for Info, but the font weight for every tone.
    val (bg, fg) = when (tone) {
        NoteTone.Warn -> k.warn.copy(alpha = 0.10f) to k.warn
        NoteTone.Danger -> k.bad.copy(alpha = 0.09f) to k.bad
        NoteTone.Info -> k.wash to if (strong) k.ink else k.sub
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            KcIcon(icon, tint = fg, size = 16.dp, modifier = Modifier.padding(end = 8.dp))
        }
        Text(text, color = fg, fontSize = 13.sp, fontWeight = if (strong) FontWeight.W500 else FontWeight.W400, lineHeight = 19.sp)
    }
}

/** 主按钮（实底深色，文字白色）；gated 时压暗。 */
@Composable
fun PlusButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = true,
    height: Dp = 46.dp,
) {
    val k = plusInk()
    // The same source drives pressScale and the click, so scaling is the only press feedback,
    // since the indication is null.
    val src = rememberInteraction()
    Box(
        modifier = modifier
            .height(height)
            .widthIn(min = 64.dp)
            .pressScale(src, 0.98f)
            .alpha(if (enabled) 1f else if (primary) 0.28f else 0.5f)
            .clip(RoundedCornerShape(50))
            .background(if (primary) k.ink else k.wash2)
            .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (primary) k.onInk else k.ink,
            fontSize = if (height >= 44.dp) 15.sp else 13.5.sp,
            fontWeight = FontWeight.W600,
            letterSpacing = 0.01.em,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// --- 工具 ---

fun formatCoins(n: Long): String = String.format("%,d", n)

/** 体量上限人性化：≥1 万按「万」归一去掉多余尾零（15000→"1.5 万"、50000→"5 万"）。 */
fun formatLimit(n: Int): String =
    if (n >= 10000 && n % 1000 == 0) {
        // Only multiples of 1000 reach here: 15000 gives "1.5 万". 12345 falls through to "12,345".
        val w = n / 10000.0
        (if (w % 1.0 == 0.0) w.toInt().toString() else String.format("%.1f", w)) + " 万"
    } else {
        String.format("%,d", n)
    }

fun formatBytes(b: Long): String = when {
    // Drops a trailing ".0": exactly 2 MB gives "2 MB", and 1.5 GB stays "1.5 GB".
    b >= 1024L * 1024 * 1024 -> String.format("%.1f GB", b / (1024.0 * 1024 * 1024)).replace(".0 ", " ")
    b >= 1024L * 1024 -> String.format("%.1f MB", b / (1024.0 * 1024)).replace(".0 ", " ")
    // Whole kilobytes only, rounded half up: 1536 gives "2 KB".
    b >= 1024L -> String.format("%.0f KB", b / 1024.0)
    else -> "$b B"
}

private val PlusTimeFormat = java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
fun plusTime(iso: String?): String =
    parseInstant(iso)?.atZone(java.time.ZoneId.systemDefault())?.format(PlusTimeFormat) ?: ""

/** 倒计时文案（前端基于到期时刻计算）；已过期返回 null。 */
fun remainingText(until: String?): String? {
    val end = parseInstant(until) ?: return null
    val ms = java.time.Duration.between(java.time.Instant.now(), end).toMillis()
    // Exactly now, or already past, counts as expired. Null or unparseable input also returns
    // null.
    if (ms <= 0) return null
    // Ceiling division, so any leftover part of a unit counts as a whole one: 61 s gives "2 分钟",
    // and 59 min 30 s gives 60 minutes, which falls through to "1 小时".
    val min = (ms + 59_999) / 60_000
    if (min < 60) return "$min 分钟"
    val h = (ms + 3_599_999) / 3_600_000
    // Below 48 hours, hours are shown. From 47 h 1 min up, h reaches 48 and days are used: 47.5 h
    // gives "2 天".
    if (h < 48) return "$h 小时"
    val d = (ms + 86_399_999) / 86_400_000
    return "$d 天"
}
