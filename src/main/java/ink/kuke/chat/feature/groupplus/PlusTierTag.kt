/*
 * Draws the visuals for paid membership tiers in Compose, with every colour derived from the
 * current KcTheme. plusInk() turns the theme's text colour into a PlusInk set of alpha levels, and
 * PlusTierTag and PlusAvatarBadge read that set on each composition. Both draw the shared lazily
 * built CrownGlyph through CrownMark. PlusTierTag styles the tier string into solid, washed or
 * outlined pills. CoinMark is separate and uses fixed gradient colours rather than the theme.
 */
package ink.kuke.chat.feature.groupplus

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import ink.kuke.chat.ui.theme.KcTheme

/**
 * Plus tier visual system.
 * Reduced palette: paper-ink hierarchy (max solid ink -> pro_plus wash -> other tiers hairline).
 */
val CrownGlyph: ImageVector by lazy {
    // The 16×16 viewport matches the 16dp default size, so path coordinates map one-to-one onto
    // dp. The lazy delegate builds the vector once, on first access.
    ImageVector.Builder("plusCrown", 16.dp, 16.dp, 16f, 16f).apply {
        addPath(
            pathData = PathParser().parsePathString(
                "M2.2 5.1 5.4 7.6 8 3.2l2.6 4.4 3.2-2.5-1.1 6.2H3.3L2.2 5.1Z",
            ).toNodes(),
            fill = SolidColor(Color.Black),
        )
        // The second filled path shares the viewport; the black fill is replaced by the tint that
        // CrownMark passes to Icon.
        addPath(
            pathData = PathParser().parsePathString(
                "M4.2 11.9h7.6a0.8 0.8 0 0 1 0 1.6H4.2a0.8 0.8 0 0 1 0-1.6Z",
            ).toNodes(),
            fill = SolidColor(Color.Black),
        )
    }.build()
}

@Composable
fun plusInk(): PlusInk {
    // Every level except warn, bad and onInk is the text colour at a set alpha, so the hierarchy
    // follows the theme. For example, in a light theme `line` is the text colour at 4.5% alpha.
    val c = KcTheme.colors
    val text = c.text
    val dark = c.isDark
    return PlusInk(
        ink = text,
        onInk = c.panel,
        wash2 = text.copy(alpha = 0.10f),
        lineStrong = text.copy(alpha = if (dark) 0.24f else 0.22f),
        line = text.copy(alpha = if (dark) 0.05f else 0.045f),
        wash = text.copy(alpha = if (dark) 0.085f else 0.075f),
        sub = text.copy(alpha = if (dark) 0.58f else 0.56f),
        faint = text.copy(alpha = 0.40f),
        warn = c.warn,
        bad = c.danger,
        dark = dark,
    )
}

@Composable
fun CrownMark(color: Color, size: Dp, modifier: Modifier = Modifier) {
    Icon(
        imageVector = CrownGlyph,
        contentDescription = null,
        modifier = modifier.size(size),
        tint = color,
    )
}

@Composable
fun PlusTierTag(
    tier: String?,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    large: Boolean = false,
) {
    // Null, blank and "free" draw nothing; any other unrecognised tier falls through to the
    // outlined style below.
    if (tier.isNullOrBlank() || tier == "free") return
    val ink = plusInk()
    // The transparent borders still go through the 1dp border modifier; they just paint nothing.
    val (bg, fg, border) = when (tier) {
        "max" -> Triple(ink.ink, ink.onInk, Color.Transparent)
        "pro_plus" -> Triple(ink.wash2, ink.ink, Color.Transparent)
        else -> Triple(Color.Transparent, ink.sub, ink.lineStrong)
    }
    // When both large and compact are true, large wins, here and in every size choice below.
    val fontSize = when {
        large -> 11.5f.sp
        compact -> 9.5f.sp
        else -> 10f.sp
    }
    // clip comes before background so the fill follows the rounded corners, and border repeats the
    // same radius.
    Row(
        modifier = modifier
            .defaultMinSize(minHeight = if (large) 20.dp else if (compact) 15.dp else 16.dp)
            .clip(RoundedCornerShape(if (large) 6.dp else 5.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(if (large) 6.dp else 5.dp))
            .padding(horizontal = if (large) 7.dp else if (compact) 4.5f.dp else 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (large) 3.dp else 2.dp),
    ) {
        // Only the max tier shows the crown inside the pill.
        if (tier == "max") {
            CrownMark(color = fg, size = if (large) 11.dp else 9.dp)
        }
        // Setting lineHeight to fontSize keeps the text box tight within the small minimum height.
        Text(
            text = PlusTiers.label(tier),
            color = fg,
            fontSize = fontSize,
            fontWeight = FontWeight.W600,
            letterSpacing = 0.02f.em,
            lineHeight = fontSize,
            maxLines = 1,
        )
    }
}

@Composable
fun PlusAvatarBadge(
    tier: String,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // Only the max tier gets a badge; every other tier returns without drawing.
    if (tier != "max") return
    val ink = plusInk()
    val panel = KcTheme.colors.panel
    // A 48dp avatar gives 15.36dp, a 30dp one gives 9.6dp raised to 12dp, and a 100dp one gives
    // 32dp capped at 22dp.
    val inner = (size * 0.32f).coerceIn(12.dp, 22.dp)
    // Modifier order forms a ring: a panel-coloured circle of inner+4dp, a 2dp inset, then an ink
    // circle of exactly `inner`, shifted 2dp right and down.
    Box(
        modifier = modifier
            .offset(2.dp, 2.dp)
            .size(inner + 4.dp)
            .background(panel, CircleShape)
            .padding(2.dp)
            .background(ink.ink, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The crown is 60% of the inner circle, about 9.2dp for a 15.36dp circle.
        CrownMark(color = ink.onInk, size = inner * 0.6f)
    }
}

@Composable
fun CoinMark(size: Dp = 14.dp, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(size)
            .background(
                Brush.linearGradient(listOf(Color(0xFFFFD45A), Color(0xFFF2A100))),
                CircleShape,
            )
            .border(1.dp, Color(0xFFE08E00), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Font size is computed from the raw dp value. A 14dp mark gives 8.12sp text with a 9.8sp
        // line height, so the fit can change under a non-default font scale.
        Text(
            text = "币",
            color = Color(0xFF7A4A00),
            fontSize = (size.value * 0.58f).sp,
            fontWeight = FontWeight.W800,
            lineHeight = (size.value * 0.7f).sp,
        )
    }
}
