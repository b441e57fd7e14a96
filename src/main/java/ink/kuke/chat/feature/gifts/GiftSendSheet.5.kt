package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons

/**
 * Small gold chip marking a birthday today.
 */
@Composable
fun BirthdayChip(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(GiftColors.gold.copy(alpha = 0.16f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KcIcon(KcIcons.cake, tint = GiftColors.gold, size = 12.dp)
        Text(
            text = "今天生日",
            color = GiftColors.gold,
            fontSize = 11.sp,
            fontWeight = FontWeight.W600,
            modifier = Modifier.padding(start = 3.dp),
        )
    }
}

/**
 * Gift tiles laid out in rows of four; the last row is padded with spacers
 * so its tiles keep the same width as the rows above.
 */
private const val GIFT_GRID_COLUMNS = 4

@Composable
internal fun GiftGrid(
    gifts: List<GiftRef>,
    selectedKey: String,
    onSelect: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // chunked never yields an empty row, so 10 gifts give rows of 4, 4 and 2, and an empty
        // list draws no rows.
        gifts.chunked(GIFT_GRID_COLUMNS).forEach { rowGifts ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection is by key equality, so tiles sharing a key all highlight, and a key
                // that matches no gift highlights none.
                rowGifts.forEach { gift ->
                    GiftTile(
                        gift,
                        gift.key == selectedKey,
                        Modifier.weight(1f),
                        { onSelect(gift.key) },
                    )
                }
                // Pad a partial last row so tiles keep their width.
                repeat(GIFT_GRID_COLUMNS - rowGifts.size) {
                    // Each spacer has the same weight as a tile, so every slot is a quarter of the
                    // row width, minus spacing.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
