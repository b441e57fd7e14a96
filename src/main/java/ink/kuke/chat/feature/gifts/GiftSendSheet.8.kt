package ink.kuke.chat.feature.gifts

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

/**
 * Quick-pick amounts. Only those up to maxCount are shown, so maxCount 10 gives ×1, ×5 and ×10.
 */
private val CountPresets = listOf(1, 5, 10, 66, 99)

@Composable
private fun CountRow(count: Int, maxCount: Int, onChange: (Int) -> Unit) {
    val c = KcTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("数量", modifier = Modifier.weight(1f), color = c.text, style = KcTheme.type.rowTitle)
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(c.panelMuted)
                    .padding(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled at 1, so this key never takes the count below 1.
                StepKey(KcIcons.minus, enabled = count > 1) { onChange(count - 1) }
                // The slide direction follows the change. Rising values enter from half a height
                // below while the old one leaves upward, and falling values do the reverse. The
                // fade-out (100 ms) ends before the fade-in (160 ms).
                AnimatedContent(
                    targetState = count,
                    transitionSpec = {
                        val up = targetState > initialState
                        (fadeIn(tween(160)) +
                            slideInVertically { if (up) it / 2 else -it / 2 }) togetherWith
                            (fadeOut(tween(100)) +
                                slideOutVertically { if (up) -it / 2 else it / 2 })
                    },
                    label = "count",
                ) { value ->
                    Text(
                        value.toString(),
                        modifier = Modifier.width(44.dp),
                        color = c.text,
                        textAlign = TextAlign.Center,
                        style = KcTheme.type.number.copy(fontSize = 16.sp),
                    )
                }
                // Capped as well as disabled at the limit, so a tap here never yields more than
                // maxCount.
                StepKey(KcIcons.plus, enabled = count < maxCount) { onChange((count + 1).coerceAtMost(maxCount)) }
            }
        }

        // 快捷档位固定牵出：一跳即达 ×5 / ×66 / ×99，所选即重心而非附注。
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // 超出上限的档位不出现（上限 1 → 仅 ×1），两端绝不放算得出却送不出的按钮。
            CountPresets.filter { it <= maxCount }.forEach { preset ->
                val selected = preset == count
                // One interaction source is shared by pressScale and clickable, so the scale
                // tracks the press. With the indication set to null, the scale is the only press
                // feedback.
                val pressed = rememberInteraction()
                // A preset is highlighted only on an exact match. A count of 7 highlights none.
                Text(
                    "×$preset",
                    modifier = Modifier
                        .pressScale(pressed)
                        .clip(CircleShape)
                        .background(if (selected) GiftColors.roseSoft else c.panelMuted)
                        .border(1.dp, if (selected) GiftColors.rose.copy(0.5f) else Color.Transparent, CircleShape)
                        .clickable(interactionSource = pressed, indication = null) { onChange(preset) }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    color = if (selected) GiftColors.rose else c.muted,
                    fontWeight = if (selected) FontWeight.W700 else FontWeight.W500,
                    style = KcTheme.type.secondary,
                )
            }
        }
    }
}
