package ink.kuke.chat.feature.groupplus

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.theme.KcTheme
import kotlin.math.roundToInt

@Composable
private fun PeriodSwitch(period: String, plans: PlusPlans, onSelect: (String) -> Unit) {
    val c = plusInk(); val colors = KcTheme.colors
    // Rounded whole months in a year minus months paid, e.g. 365 / 30 ≈ 12.17 → 12, and 12 − 10
    // paid = 2. The divisor is held at 1 or more so zero monthDays cannot divide by zero, and the
    // result is floored at 0 so a badge never shows a negative saving.
    val yearOff = (maxOf(1, (plans.yearDays.toFloat() / plans.monthDays.coerceAtLeast(1)).roundToInt()) - plans.yearMonthsPaid).coerceAtLeast(0)

    Row(
        Modifier.clip(RoundedCornerShape(50)).background(c.wash2).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top
    ) {
        // These keys are both what onSelect receives and what period is matched against; any other
        // period value leaves neither pill selected.
        for ((k, label) in listOf("month" to "月付", "year" to "年付")) {
            val sel = period == k
            // Fades the pill background over 160 ms when the selection changes.
            val bg by animateColorAsState(
                when {
                    !sel -> Color.Transparent
                    c.dark -> c.ink.copy(alpha = 0.14f)   // dark：内亮面托出
                    else -> colors.panel                  // light：overlay 同款，非强调主色
                },
                tween(160), label = "period"
            )
            // The shadow sits before clip in the chain so the clip does not cut it off.
            Row(
                Modifier.height(30.dp)
                    // light 下选中的白胶囊用一点轻阴影托出
                    .shadow(if (sel && !c.dark) 1.5.dp else 0.dp, RoundedCornerShape(50))
                    .clip(RoundedCornerShape(50))
                    .background(bg)
                    .clickable { onSelect(k) }
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(label, color = if (sel) c.ink else c.sub, fontSize = 13.sp, fontWeight = if (sel) FontWeight.W600 else FontWeight.W500)
                // 省掉的月数：一年折合的月数减去年付实付的月数
                if (k == "year" && yearOff > 0) {
                    Text(
                        "省 $yearOff 个月",
                        Modifier.padding(start = 5.dp),
                        color = if (sel) c.ink else c.sub,
                        fontSize = 11.sp, fontWeight = FontWeight.W500
                    )
                }
            }
        }
    }
}

/* ———————————————————— 当前计划卡 ———————————————————— */

private fun tierLine(key: String): String = when (key) {
    "pro_plus" -> "专属群空间，资料长久保存"
    "max" -> "为大型社区打造的旗舰档位"
    "pro" -> "更大的群，更久的聊天记录"
    else -> ""
}
