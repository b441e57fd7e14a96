package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a gradient-filled label whose colours and text depend on the tier.
@Composable
fun TierFlag(tier: Int, modifier: Modifier = Modifier) {
    // Tier 3 and above gets the amber pair; every lower value, including zero or negatives, falls
    // back to rose. The label text switches at the same threshold.
    val colors = if (tier >= 3) {
        listOf(Color(0xFFFFB648), Color(0xFFF07B1F))
    } else {
        listOf(GiftColors.roseHi, GiftColors.rose)
    }
    // Clip comes before background so the gradient is cut to the rounded corners, and padding
    // comes after so the fill also covers the padded area.
    Text(
        text = if (tier >= 3) "全屏" else "动效",
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Brush.horizontalGradient(colors))
            .padding(horizontal = 5.dp, vertical = 1.dp),
        color = Color.White,
        fontSize = 9.5.sp,
        fontWeight = FontWeight.W700,
        lineHeight = 12.sp,
    )
}
