package ink.kuke.chat.feature.groupplus

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.components.softShadow
import ink.kuke.chat.ui.theme.KcTheme
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong

// ─── Per-tier content ──────────────────────────────────────────────────────────

@Composable
private fun TierCard(
    spec: PlusTierSpec,
    plans: PlusPlans,
    period: String,
    showTemp: Boolean,
    isCurrent: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val ink = plusInk()
    val colors = KcTheme.colors
    // Only the exact value "year" selects yearly pricing; any other period string shows the
    // monthly price.
    val yearly = period == "year"
    // How many billing months fit in one year; used for the per-month price of a yearly plan.
    val monthsPerYear = max(1, (plans.yearDays.toFloat() / plans.monthDays.coerceAtLeast(1)).roundToInt())
    val price = if (yearly) spec.priceYear else spec.priceMonth
    val shape = RoundedCornerShape(18.dp)

    val stroke by animateColorAsState(
        if (selected) ink.ink else ink.line,
        tween(200),
        label = "cardStroke",
    )
    val strokeWidth by animateDpAsState(
        if (selected) 1.5.dp else 1.dp,
        tween(200),
        label = "cardStrokeWidth",
    )
    val lift by animateFloatAsState(
        if (selected) 1f else 0f,
        tween(220),
        label = "cardLift",
    )
    val source = rememberInteraction()

    // Modifier order matters here. The shadow comes before clip so it is not cut off, clip comes
    // before background and border so both follow the rounded corners, and padding comes last so
    // the whole card, padding included, responds to clicks.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .softShadow(
                14.dp,
                16.dp,
                Color.Black.copy(alpha = (if (ink.dark) 0.3f else 0.11f) * lift),
                18.dp,
            )
            .clip(shape)
            .background(colors.panel)
            .background(if (ink.dark) ink.ink.copy(alpha = 0.025f) else Color.Transparent)
            .border(strokeWidth, stroke, shape)
            .clickable(source, null, onClick = onClick)
            .padding(start = 22.dp, top = 22.dp, end = 20.dp, bottom = 22.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (spec.key == "max") {
                CrownMark(ink.ink, 15.dp, Modifier.padding(end = 6.dp))
            }
            Text(
                PlusTiers.label(spec.key),
                color = ink.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.W600,
                letterSpacing = (-0.015).em,
                lineHeight = 22.sp,
            )
            if (isCurrent) {
                Text(
                    "\u5f53\u524d",
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .clip(RoundedCornerShape(50))
                        .background(ink.wash2)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = ink.sub,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.W500,
                    lineHeight = 13.sp,
                )
            }
            Spacer(Modifier.weight(1f))
            Radio(selected)
        }

        Text(
            tierLine(spec.key),
            modifier = Modifier.padding(top = 6.dp),
            color = ink.sub,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )

        Row(
            modifier = Modifier.padding(top = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CoinMark(18.dp)
            Text(
                formatCoins(price),
                modifier = Modifier.padding(start = 7.dp),
                color = ink.ink,
                fontSize = 34.sp,
                fontWeight = FontWeight.W600,
                letterSpacing = (-0.035).em,
                lineHeight = 36.sp,
            )
            // Bottom alignment plus bottom padding seats the period suffix near the large price's
            // baseline.
            Text(
                if (yearly) "/ \u5e74" else "/ \u6708",
                modifier = Modifier
                    .align(Alignment.Bottom)
                    .padding(start = 6.dp, bottom = 5.dp),
                color = ink.sub,
                fontSize = 12.5.sp,
            )
        }

        // In yearly mode the second line spreads priceYear over monthsPerYear, e.g. yearDays 365
        // and monthDays 30 give 12 months, so 1200 shows as 100 per month. monthsPerYear is at
        // least 1, so this never divides by zero. In monthly mode the line shows the full yearly
        // price instead.
        Text(
            if (yearly) {
                "\u6298\u5408\u6bcf\u6708 ${formatCoins((spec.priceYear.toDouble() / monthsPerYear).roundToLong())} \u5e01"
            } else {
                "\u5e74\u4ed8 ${formatCoins(spec.priceYear)} \u5e01"
            },
            modifier = Modifier.padding(top = 8.dp),
            color = ink.sub,
            fontSize = 12.5.sp,
        )

        Box(
            modifier = Modifier
                .padding(top = 20.dp)
                .fillMaxWidth()
                .height(1.dp)
                .background(ink.line),
        )

        Column(
            modifier = Modifier.padding(top = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            for (perk in perksOf(spec, showTemp)) {
                PerkRow(perk)
            }
        }
    }
}
