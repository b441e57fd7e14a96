package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.theme.KcTheme

/** A secondary action pill; dimmed while disabled. */
@Composable
private fun SmallPill(
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = KcTheme.colors
    // The same interaction source feeds pressScale and clickable, so the pill scales while a press
    // is held. With indication = null, that scale is the only press feedback.
    val inter = rememberInteraction()
    // The icon and label share one tint: white on the filled warn background, theme text on the
    // muted one.
    val content = if (filled) Color.White else colors.text
    // The alpha layer comes before clip and background, so a disabled pill dims as a whole, at 45%
    // opacity. A disabled pill also ignores clicks.
    Row(
        modifier = modifier
            .height(38.dp)
            .pressScale(inter)
            .graphicsLayer { alpha = if (enabled) 1f else 0.45f }
            .clip(RoundedCornerShape(11.dp))
            .background(if (filled) SolidColor(colors.warn) else SolidColor(colors.panelMuted))
            .clickable(interactionSource = inter, indication = null, enabled = enabled, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        KcIcon(icon, tint = content, size = 15.dp)
        Text(
            label,
            color = content,
            style = KcTheme.type.secondary,
            fontWeight = FontWeight.W600,
            modifier = Modifier.padding(start = 6.dp),
        )
    }
}

/** The `×N` count mark. */
@Composable
fun CountMark(count: Int, size: TextUnit = 16.sp, modifier: Modifier = Modifier) {
    // The count is not clamped or formatted, so 12 renders as "×12" and 0 as "×0".
    Text(
        "×$count",
        color = GiftColors.rose,
        fontSize = size,
        fontWeight = FontWeight.W800,
        fontStyle = FontStyle.Italic,
        modifier = modifier,
    )
}
