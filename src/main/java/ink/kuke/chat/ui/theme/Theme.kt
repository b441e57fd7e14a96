/*
 * Sets up the app's theme. Two palette factories build a color set around an accent, and kcType
 * scales a fixed type ramp by a multiplier. KukeTheme picks or accepts a palette and builds a
 * Material 3 scheme from five of its roles. It then publishes the palette and the scaled ramp
 * through composition locals and wraps the content in MaterialTheme. An explicit palette skips the
 * factories, but darkTheme still chooses which Material scheme builder runs.
 */
package ink.kuke.chat.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** Default accent swatch. */
private val Accent = Color(0xFF1F6BFF)

/** Selectable font scale multipliers (index 1 = 1.0×). */
val FontScales = listOf(0.88f, 1.0f, 1.08f, 1.16f, 1.26f)

/**
 * Code that reads this outside KukeTheme gets the light palette with the default accent.
 */
internal val LocalKcColors = staticCompositionLocalOf { lightKcColors() }
/**
 * The fallback outside KukeTheme is the unscaled ramp, so sizes match FontScales index 1.
 */
internal val LocalKcType = staticCompositionLocalOf { kcType(1f) }

/**
 * Arguments are positional, so their order must follow KcColors' constructor. The accent fills
 * several slots, and one slot is the accent at 14% alpha flattened over white into an opaque tint.
 * The trailing flag is false here and true in the dark palette.
 */
fun lightKcColors(fill: Color = Accent): KcColors = KcColors(
    Color(0xFFE2E4EB),
    Color(0xFFECEEF3),
    Color(0xFFF5F6F9),
    Color(0xFFFFFFFF),
    Color(0xFFF0F1F5),
    Color(0xFFFFFFFF),
    fill,
    Color.White,
    fill,
    fill.copy(alpha = 0.14f).compositeOver(Color.White),
    Color(0xFF12141A),
    Color(0xFF676D7C),
    Color(0xFFA0A6B3),
    Color(0x14121626),
    Color(0x26121626),
    Color(0x17121626),
    Color(0xFFFFFFFF),
    fill,
    Color(0xFFEC3D44),
    Color(0xFFE0383E),
    Color(0xFF0D8F69),
    Color(0xFFB06A00),
    Color(0xFFE9A112),
    Color(0x660E1018),
    false,
)

/** Dark palette; the default accent is swapped for a brighter variant where it is drawn on dark surfaces. */
fun darkKcColors(fill: Color = Accent): KcColors = KcColors(
    Color(0xFF090A0C),
    Color(0xFF15161B),
    Color(0xFF0E0F12),
    Color(0xFF1B1D23),
    Color(0xFF212329),
    Color(0xFF23252B),
    fill,
    Color.White,
    if (fill == Accent) Color(0xFF5B93FF) else fill,
    fill.copy(alpha = 0.14f).compositeOver(Color(0xFF1B1D23)),
    Color(0xFFE1E4EA),
    Color(0xFF8D93A2),
    Color(0xFF636979),
    Color(0x12FFFFFF),
    Color(0x24FFFFFF),
    Color(0x1AFFFFFF),
    Color(0xFF22242A),
    fill,
    Color(0xFFF04A50),
    Color(0xFFFF6369),
    Color(0xFF3ECF9F),
    Color(0xFFF0B03F),
    Color(0xFFE9A112),
    Color(0x99000000),
    true,
)

/**
 * Flattens [this] (a translucent overlay) over an opaque [background] into one solid color.
 * A fully opaque [this] passes through unchanged; a fully transparent [this] yields the background.
 */
private fun Color.compositeOver(background: Color): Color {
    // Each channel is a linear blend by the overlay's alpha; for example, channel 0.0 at alpha
    // 0.14 over a white channel of 1.0 gives 0.86.
    val alpha = this.alpha
    // Alpha is forced to 1, so the tint looks the same whatever is drawn beneath it.
    return Color(
        red = red * alpha + background.red * (1f - alpha),
        green = green * alpha + background.green * (1f - alpha),
        blue = blue * alpha + background.blue * (1f - alpha),
        alpha = 1f,
    )
}

/**
 * The scale is applied before converting to sp, so fractional sizes such as 15.5 keep their
 * fraction.
 */
private fun Float.scaledSp(scale: Float): TextUnit = (this * scale).sp

/**
 * Every size, and body's line height, is multiplied by the scale; at 1.08 (FontScales index 2),
 * body becomes 16.2sp with a 22.68sp line height.
 */
fun kcType(scale: Float): KcType = KcType(
    display = TextStyle(fontSize = 26f.scaledSp(scale), fontWeight = FontWeight.W800),
    title = TextStyle(fontSize = 17f.scaledSp(scale), fontWeight = FontWeight.W600),
    body = TextStyle(fontSize = 15f.scaledSp(scale), fontWeight = FontWeight.W400, lineHeight = 21f.scaledSp(scale)),
    rowTitle = TextStyle(fontSize = 15.5f.scaledSp(scale), fontWeight = FontWeight.W500),
    secondary = TextStyle(fontSize = 13.5f.scaledSp(scale), fontWeight = FontWeight.W400),
    caption = TextStyle(fontSize = 12f.scaledSp(scale), fontWeight = FontWeight.W400),
    group = TextStyle(fontSize = 12f.scaledSp(scale), fontWeight = FontWeight.W700, letterSpacing = 0.09.em),
    number = TextStyle(fontSize = 22f.scaledSp(scale), fontWeight = FontWeight.W700),
    section = TextStyle(fontSize = 16f.scaledSp(scale), fontWeight = FontWeight.W700),
)

/**
 * fontScale is used as given; it is not limited to the FontScales values.
 */
@Composable
fun KukeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    fill: Color = Accent,
    fontScale: Float = 1f,
    colors: KcColors? = null,
    content: @Composable () -> Unit,
) {
    // A supplied palette wins, and fill is then ignored for every role, including the Material
    // ones.
    val kcColors = colors ?: if (darkTheme) darkKcColors(fill) else lightKcColors(fill)

    // Material color scheme derived from the Kc palette for M3 widgets; the remaining roles keep their defaults.
    val scheme = if (darkTheme) {
        // Roles not set here take darkColorScheme's own defaults, so they can differ from the Kc
        // palette.
        darkColorScheme(
            primary = kcColors.fill,
            onPrimary = kcColors.onFill,
            background = kcColors.list,
            surface = kcColors.panel,
            error = kcColors.danger,
        )
    } else {
        // Same five roles as the dark branch, with the other roles taking light defaults.
        lightColorScheme(
            primary = kcColors.fill,
            onPrimary = kcColors.onFill,
            background = kcColors.list,
            surface = kcColors.panel,
            error = kcColors.danger,
        )
    }

    // MaterialTheme sits inside this provider, so content can read both the Kc locals and the
    // Material scheme.
    CompositionLocalProvider(
        LocalKcColors provides kcColors,
        LocalKcType provides kcType(fontScale),
    ) {
        MaterialTheme(
            colorScheme = scheme,
            content = content,
        )
    }
}
