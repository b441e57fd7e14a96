/*
 * Shows a gift record's coin amount, with the sign and colour set by whether the current user
 * received it.
 */
package ink.kuke.chat.feature.gifts

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

@Composable
internal fun GiftAmountText(
    record: GiftRecord,
    received: Boolean,
    type: KcType,
    colors: KcColors,
) {
    // A received amount gets a plus sign and the rose colour, and a sent one gets a minus sign
    // (U+2212, not a hyphen) and the muted colour, so 50 sent coins becomes "−" + coins(50).
    Text(
        text = (if (received) "+" else "−") + coins(record.amount),
        color = if (received) GiftColors.rose else colors.muted,
        fontWeight = FontWeight.W700,
        style = type.number.copy(fontSize = 15.sp)
    )
}
