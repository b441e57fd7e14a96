package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.feature.groupplus.CoinMark
import ink.kuke.chat.feature.shop.formatCoins
import ink.kuke.chat.ui.theme.KcTheme

/**
 * Summary panel of the send sheet: what the gift costs, the current balance,
 * and what is left after sending (highlighted when the balance falls short).
 */
@Composable
private fun Bill(
    cost: Int?,
    count: String?,
    balance: Double?,
    balanceFailed: Boolean,
    after: Double?,
) {
    val c = KcTheme.colors
    val t = KcTheme.type
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.panelMuted)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted label takes the spare width, so values sit at the right edge.
            Text("\u82b1\u8d39", color = c.muted, style = t.secondary, modifier = Modifier.weight(1f))
            count?.let { Text(it, color = c.subtle, style = t.caption, modifier = Modifier.padding(end = 8.dp)) }
            // Without a cost, the coin mark is left out and only a dash shows.
            if (cost != null) {
                CoinMark(15.dp)
                Text(
                    coins(cost),
                    color = GiftColors.rose,
                    style = t.number.copy(fontSize = 18.sp),
                    fontWeight = FontWeight.W800,
                    modifier = Modifier.padding(start = 4.dp),
                )
            } else {
                Text("\u2014", color = c.subtle, style = t.secondary)
            }
        }
        Row(verticalAlignment = Alignment.Top) {
            Text("\u73b0\u5728\u7684\u4f59\u989d", color = c.muted, style = t.secondary, modifier = Modifier.weight(1f))
            Text(
                when {
                    // A loaded balance wins even if `balanceFailed` is set. The dash shows only on
                    // failure with no value, and the last label shows while neither is known.
                    balance != null -> formatCoins(balance)
                    balanceFailed -> "\u2014"
                    else -> "\u52a0\u8f7d\u4e2d\u2026"
                },
                color = c.text, style = t.secondary,
            )
        }
        Row(verticalAlignment = Alignment.Top) {
            Text("\u9001\u5b8c\u5269\u4e0b", color = c.muted, style = t.secondary, modifier = Modifier.weight(1f))
            Text(
                when {
                    // With no remainder, a dash shows whatever the balance state.
                    after == null -> "\u2014"
                    // A negative remainder is a shortfall. It is negated so the amount shows as
                    // positive after the shortfall label, and the same `after < 0` test switches
                    // the text to the danger color and a heavier weight.
                    after < 0 -> "\u4e0d\u591f\uff0c\u8fd8\u5dee ${formatCoins(-after)}"
                    else -> formatCoins(after)
                },
                color = if (after != null && after < 0) c.danger else c.text,
                style = t.secondary,
                fontWeight = if (after != null && after < 0) FontWeight.W600 else FontWeight.W400,
            )
        }
    }
}
