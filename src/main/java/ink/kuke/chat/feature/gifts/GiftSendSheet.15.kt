package ink.kuke.chat.feature.gifts

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.theme.KcTheme

@Composable
fun Note(text: String, tone: NoteTone = NoteTone.Plain) {
    val c = KcTheme.colors
    // Warn and Danger use their tone colour at full strength for the text and at 12% or 10% alpha
    // behind it.
    val (bg, fg) = when (tone) {
        NoteTone.Plain -> c.panelMuted to c.muted
        NoteTone.Warn -> c.warn.copy(alpha = 0.12f) to c.warn
        NoteTone.Danger -> c.danger.copy(alpha = 0.10f) to c.danger
    }
    Text(
        text,
        style = KcTheme.type.caption.copy(lineHeight = 18.sp),
        color = fg,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .padding(horizontal = 12.dp, vertical = 9.dp),
    )
}

@Composable
private fun Quiet(text: String) {
    Text(
        text,
        style = KcTheme.type.secondary,
        color = KcTheme.colors.muted,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
    )
}

@Composable
fun GiftButton(
    text: String,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val c = KcTheme.colors
    // Shared by pressScale and clickable, so the scale reacts to this button's own presses.
    // Indication is null below, so no ripple is drawn on top.
    val source = rememberInteraction()
    // Fades to 42% over 160 ms when disabled. The clickable is switched off at the same time, so a
    // dimmed button ignores taps.
    val alpha by animateFloatAsState(
        targetValue = if (enabled) 1f else 0.42f,
        animationSpec = tween(160), label = "giftBtn",
    )
    val fill: Brush = if (primary) {
        Brush.verticalGradient(listOf(GiftColors.roseHi, GiftColors.rose))
    } else {
        SolidColor(c.panelMuted)
    }
    // The alpha layer covers the whole button, text included. Clip comes before background so the
    // fill keeps the 13 dp rounded corners.
    Box(
        modifier = modifier
            .height(46.dp)
            .pressScale(source)
            .graphicsLayer { this.alpha = alpha }
            .clip(RoundedCornerShape(13.dp))
            .background(fill)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Kept to one line, so a long label is cut off instead of growing past the fixed 46 dp
        // height.
        Text(
            text,
            style = KcTheme.type.rowTitle,
            fontWeight = FontWeight.W600,
            color = if (primary) Color.White else c.text,
            maxLines = 1,
        )
    }
}
