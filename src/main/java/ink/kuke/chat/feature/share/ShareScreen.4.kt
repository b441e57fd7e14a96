package ink.kuke.chat.feature.share

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.groupplus.plusInk
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons

// The selection mark: a small ringed circle whose filled check scales with the selected state.
@Composable
private fun SelectMark(on: Boolean, modifier: Modifier = Modifier) {
    val ink = plusInk()
    // Settles at 0.6 while off, so turning on grows the fill from 60%, and the 0.5 damping ratio
    // lets it overshoot full size before settling.
    val fill by animateFloatAsState(
        targetValue = if (on) 1f else 0.6f, label = "mark",
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 800f),
    )
    Box(modifier.size(22.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.fillMaxSize().clip(CircleShape).border(1.5.dp, ink.lineStrong, CircleShape))
        // The fill leaves as soon as the mark turns off, so deselecting shows no shrink.
        if (on) {
            // graphicsLayer scaling changes only drawing, so the 22dp slot stays fixed while the
            // fill bounces.
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { scaleX = fill; scaleY = fill }
                    .clip(CircleShape)
                    .background(ink.ink),
                contentAlignment = Alignment.Center,
            ) { KcIcon(KcIcons.check, ink.onInk, size = 13.dp) }
        }
    }
}
