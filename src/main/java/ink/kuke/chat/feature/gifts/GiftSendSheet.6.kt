package ink.kuke.chat.feature.gifts

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.feature.groupplus.CoinMark
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.theme.KcTheme

@Composable private fun GiftTile(ref: GiftRef, sel: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val t = KcTheme.colors
    // The same source feeds pressScale and clickable, so pressing the tile drives its scale.
    // indication = null leaves the scale as the only press feedback.
    val src = rememberInteraction()
    val pop = remember { Animatable(1f) }
    // Pops the glyph when the tile gets selected and settles it back when deselected.
    LaunchedEffect(sel) {
        if (sel) {
            // Starting below rest makes the spring visibly grow the glyph. It settles at 1.12, so
            // a selected glyph stays enlarged until deselected. A change of sel cancels the
            // running animation, and the next one starts from the current scale.
            pop.snapTo(0.82f)
            pop.animateTo(1.12f, androidx.compose.animation.core.spring(dampingRatio = 0.42f, stiffness = 520f))
        } else pop.animateTo(1f, androidx.compose.animation.core.spring(dampingRatio = 0.8f, stiffness = 400f))
    }
    val shape = RoundedCornerShape(14.dp)
    Box(modifier) {
        Column(
            Modifier
                .fillMaxWidth()
                .pressScale(src)
                .clip(shape)
                .background(if (sel) GiftColors.RoseSoft else t.panelMuted)
                .border(1.5.dp, if (sel) GiftColors.Rose else Color.Transparent, shape)
                .clickable(interactionSource = src, indication = null, onClick = onClick)
                .padding(top = 10.dp, bottom = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Scaling in graphicsLayer reads pop.value at draw time, so the bounce never re-lays
            // out the tile. The glyph can still be clipped at the tile's rounded edge.
            GiftGlyph(ref.icon, 44.dp, Modifier.graphicsLayer { scaleX = pop.value; scaleY = pop.value })
            Text(
                ref.name, style = KcTheme.type.caption, color = t.text,
                fontWeight = FontWeight.W600, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp, end = 4.dp),
            )
            Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                CoinMark(11.dp)
                Text(coins(ref.price), Modifier.padding(start = 3.dp), fontSize = 11.sp, color = t.muted)
            }
        }
        // The flag sits in the outer Box, outside the Column's clip, so its offset can overhang
        // the tile corner.
        if (ref.tier > 1) {
            TierFlag(ref.tier, Modifier.align(Alignment.TopEnd).offset(x = 2.dp, y = (-4).dp))
        }
    }
}
