package ink.kuke.chat.feature.groupplus

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import kotlin.math.max

// This part of the file holds the meter composable: a caption, a title with an
// optional lock icon, and a thin bar filled to the ratio of used to limit.
@Composable
private fun Meter(
    caption: String,
    title: String,
    used: Long,
    limit: Long,
    modifier: Modifier,
    muted: Boolean = false,
    locked: Boolean = false,
) {
    val ink = plusInk()
    // A limit of zero or less gives an empty bar rather than dividing by zero, and usage over the
    // limit fills the bar, e.g. 150 of 100 gives 1.5, clamped to 1.0.
    val progress = if (limit > 0) (used.toFloat() / limit).coerceIn(0f, 1f) else 0f
    // Any usage above zero shows at least a 3% sliver, e.g. 1 of 1000 would be 0.001 but shows as
    // 0.03; a no-bounce spring keeps the fill from overshooting its target.
    val animated by
        animateFloatAsState(
            targetValue = if (used > 0) max(progress, 0.03f) else 0f,
            animationSpec =
                spring(
                    dampingRatio = Spring.DampingRatioNoBouncy,
                    stiffness = 120f,
                ),
            label = "meter",
        )
    // Colour follows the unfloored ratio, so the 3% sliver never turns the bar amber or red; 0.9
    // is tested first so it wins over 0.75.
    val tone =
        when {
            progress >= 0.9f -> ink.bad
            progress >= 0.75f -> ink.warn
            else -> ink.ink
        }
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = caption,
            color = ink.sub,
            fontSize = 11.5.sp,
            lineHeight = 14.sp,
            maxLines = 1,
        )
        Row(
            modifier = Modifier.padding(top = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (locked) {
                KcIcon(KcIcons.lock, ink.faint, modifier = Modifier.padding(end = 3.dp), size = 11.dp)
            }
            Text(
                text = title,
                color = if (muted) ink.faint else ink.ink,
                fontSize = 12.5.sp,
                lineHeight = 16.sp,
                fontWeight = if (muted) FontWeight.W500 else FontWeight.W600,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Box(
            modifier =
                Modifier
                    .padding(top = 7.dp)
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(RoundedCornerShape(50))
                    .background(ink.wash2),
        ) {
            // The fill takes the animated fraction of the track's width and is clipped to the same
            // rounded shape.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth(animated)
                        .height(3.dp)
                        .clip(RoundedCornerShape(50))
                        .background(tone),
            )
        }
    }
}
