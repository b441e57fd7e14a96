package ink.kuke.chat.feature.appearance

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import ink.kuke.chat.ui.theme.FontScales
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.darkKcColors
import ink.kuke.chat.ui.theme.lightKcColors

/**
 * Full appearance configuration. [presetId] selects a base theme; the nullable
 * overrides, when set, replace the corresponding facet of that preset.
 */
data class Appearance(
    val mode: DarkMode = DarkMode.System,
    val presetId: String = "classic",
    /** ARGB long override for the accent, null = use preset. */
    val accent: Long? = null,
    /** null = use preset.  */
    val bubbleKind: BubbleKind? = null,
    /** Optional bubble color override. */
    val bubbleColor: Long? = null,
    val bubbleRadius: Int = RadiusDefault,
    val density: Density = Density.Cozy,
    val avatarShape: AvatarShape = AvatarShape.Circle,
    val fontIndex: Int = 1,
) {
    /**
     * An unknown presetId falls back to the first preset. An empty ThemePresets list would throw
     * here.
     */
    val preset: ThemePreset get() = ThemePresets.firstOrNull { it.id == presetId } ?: ThemePresets.first()
    /**
     * An out-of-range fontIndex is clamped to the nearest valid index.
     */
    val fontScale: Float get() = FontScales[fontIndex.coerceIn(0, FontScales.lastIndex)]
    val effectiveBubble: BubbleKind get() = bubbleKind ?: preset.bubble

    val isDefault: Boolean get() = this == Appearance()

    /** Short human summary for the settings list: preset name and dark-mode label. */
    val summary: String get() = "${preset.label} · ${mode.label}"

    /** Resolve the actual dark/light based on the dark-mode setting + system. */
    fun isDark(systemDark: Boolean): Boolean = when (mode) {
        DarkMode.System -> systemDark
        DarkMode.Light -> false
        DarkMode.Dark -> true
    }

    /**
     * The fill always uses the preset's deeper accent ([ThemePreset.dark]) when there is no
     * override, even in dark mode.
     */
    val accentFill: Color get() = accent?.let { Color(it.toInt()) } ?: preset.dark

    fun accentText(dark: Boolean): Color = accent?.let {
        val c = Color(it.toInt())
        // With an accent override in dark mode, the override is blended 25% toward white rather
        // than using the preset's dark accent.
        if (dark) lerp(c, Color.White, 0.25f) else c
    } ?: if (dark) preset.light else preset.dark
}

/**
 * Appearance.
 *
 * The visual core of the app. Purely declarative: [Appearance] is the
 * user's *choice*, [ResolvedTheme] is the *fully resolved* description the UI paints
 * from. [resolve] turns one into the other; no component ever recomputes shades —
 * it just reads named colours, so "how it looks" lives in
 * exactly one place. The current choice is provided through [LocalAppearance].
 */

// —— Layout constants ——

const val RadiusDefault = 14
const val RadiusMin = 4
const val RadiusMax = 20

// —— Theme presets (palette source) ——

private fun hex(value: Long): Color = Color(0xFF000000 or value)

/**
 * Every tint here lies within 0..100 as resolve expects, and each id is distinct.
 */
val ThemePresets: List<ThemePreset> = buildList {
    add(
        ThemePreset(
            id = "classic",
            label = "经典",
            blurb = "冷调灰配一抹蓝",
            dark = hex(0x1F6BFF),
            light = hex(0x5B93FF),
            tint = 0,
            bubble = BubbleKind.Solid,
        ),
    )
    add(
        ThemePreset(
            id = "sky",
            label = "晴空",
            blurb = "纯色气泡，干净利落",
            dark = hex(0x0099FF),
            light = hex(0x2AA7FF),
            tint = 3,
            bubble = BubbleKind.Solid,
        ),
    )
    add(
        ThemePreset(
            id = "mint",
            label = "薄荷",
            blurb = "清爽的绿",
            dark = hex(0x12B886),
            light = hex(0x34D3A0),
            tint = 5,
            bubble = BubbleKind.Soft,
        ),
    )
    add(
        ThemePreset(
            id = "sakura",
            label = "樱花",
            blurb = "柔和的粉",
            dark = hex(0xF06595),
            light = hex(0xFF8FB3),
            tint = 6,
            bubble = BubbleKind.Soft,
        ),
    )
    add(
        ThemePreset(
            id = "sunset",
            label = "落日",
            blurb = "暖橙色调",
            dark = hex(0xF76707),
            light = hex(0xFF922B),
            tint = 5,
            bubble = BubbleKind.Solid,
        ),
    )
    add(
        ThemePreset(
            id = "lavender",
            label = "薰衣草",
            blurb = "安静的紫",
            dark = hex(0x7950F2),
            light = hex(0x9775FA),
            tint = 6,
            bubble = BubbleKind.Soft,
        ),
    )
    add(
        ThemePreset(
            id = "ocean",
            label = "深海",
            blurb = "青蓝色调",
            dark = hex(0x0C8599),
            light = hex(0x3BC9DB),
            tint = 7,
            bubble = BubbleKind.Solid,
        ),
    )
    add(
        ThemePreset(
            id = "graphite",
            label = "石墨",
            blurb = "极简黑白灰",
            dark = hex(0x495057),
            light = hex(0xADB5BD),
            tint = 0,
            bubble = BubbleKind.Solid,
        ),
    )
    add(
        ThemePreset(
            id = "pine",
            label = "松林",
            blurb = "沉稳的墨绿",
            dark = hex(0x2B8A3E),
            light = hex(0x51CF66),
            tint = 5,
            bubble = BubbleKind.Solid,
        ),
    )
    add(
        ThemePreset(
            id = "amber",
            label = "琥珀",
            blurb = "明亮的暖黄",
            dark = hex(0xF59F00),
            light = hex(0xFFC94D),
            tint = 4,
            bubble = BubbleKind.Soft,
        ),
    )
    add(
        ThemePreset(
            id = "draft",
            label = "草稿纸",
            blurb = "适合聊代码",
            dark = hex(0x3B5BDB),
            light = hex(0x748FFC),
            tint = 2,
            bubble = BubbleKind.Solid,
        ),
    )
    add(
        ThemePreset(
            id = "harbor",
            label = "雾港",
            blurb = "清冷的蓝",
            dark = hex(0x1C7ED6),
            light = hex(0x4DABF7),
            tint = 4,
            bubble = BubbleKind.Solid,
        ),
    )
    add(
        ThemePreset(
            id = "nebula",
            label = "星云",
            blurb = "深邃的紫",
            dark = hex(0x7048E8),
            light = hex(0x9F8CFF),
            tint = 6,
            bubble = BubbleKind.Soft,
        ),
    )
    add(
        ThemePreset(
            id = "ember",
            label = "余烬",
            blurb = "暖色调",
            dark = hex(0xE8590C),
            light = hex(0xFF922B),
            tint = 5,
            bubble = BubbleKind.Solid,
        ),
    )
}

/**
 * Plain 24-bit RGB literals; hex adds full alpha.
 */
val AccentSwatches: List<Color> = listOf(
    0x1F6BFF,
    0x0099FF,
    0x12B886,
    0x40C057,
    0xF59F00,
    0xF76707,
    0xFA5252,
    0xF06595,
    0xBE4BDB,
    0x7950F2,
    0x0C8599,
    0x495057,
).map { hex(it.toLong()) }

val BubbleSwatches: List<Color> = listOf(
    0x1F6BFF,
    0x12B886,
    0xF06595,
    0xF76707,
    0x7950F2,
    0x0C8599,
    0x2B8A3E,
    0xF59F00,
    0x495057,
    0x222B45,
).map { hex(it.toLong()) }

// —— Legibility helpers ——

private fun luminance(c: Color): Float =
    0.2126f * c.red + 0.7152f * c.green + 0.0722f * c.blue

/** Alpha-composite `c` (with its alpha) over `bg`, producing an opaque colour. */
private fun over(c: Color, bg: Color): Color {
    // Assumes bg is opaque and always returns alpha 1. With a 0.14 alpha, each channel becomes
    // 0.14 × c + 0.86 × bg.
    val a = c.alpha
    return Color(
        red = c.red * a + bg.red * (1f - a),
        green = c.green * a + bg.green * (1f - a),
        blue = c.blue * a + bg.blue * (1f - a),
        alpha = 1f,
    )
}

// —— resolve() ——

/**
 * Resolves an [Appearance] plus the current environment into a [ResolvedTheme] — every
 * colour the UI needs.
 */
fun Appearance.resolve(systemDark: Boolean): ResolvedTheme {
    val dark = isDark(systemDark)
    val accent = accentFill
    // Base palette for the mode; the surfaces are then tinted toward the accent
    // according to the preset's tint strength.
    var c: KcColors = if (dark) darkKcColors(accent) else lightKcColors(accent)
    val acc = accentText(dark)
    // Preset tints run from 0 to 7, so m stays small. For tint 5 in light mode a surface moves
    // 0.05 × 0.7 = 3.5% toward the accent. A tint of 0 skips the lerp and leaves the base colours
    // untouched.
    val m = preset.tint / 100f // 0..1
    fun mix(base: Color): Color =
        if (m > 0f) lerp(base, accent, m * (if (dark) 0.45f else 0.7f)) else base

    // accentSoft is composited over panel, which is not tinted here. That keeps it opaque and lets
    // it sit on the untinted panel.
    c = c.copy(
        rail = mix(c.rail),
        list = mix(c.list),
        chat = mix(c.chat),
        panelMuted = mix(c.panelMuted),
        accent = acc,
        accentSoft = over(
            accent.copy(alpha = if (dark) 0.20f else 0.14f),
            c.panel,
        ),
    )

    // Outgoing bubble fill and the text colour drawn on it: solid keeps the palette's
    // onFill, soft uses the normal text colour, custom picks dark or white by luminance.
    var textOnAccent = c.onFill
    when (effectiveBubble) {
        BubbleKind.Solid -> {
            c = c.copy(
                bubbleOut = accent,
            )
        }
        BubbleKind.Soft -> {
            // The soft fill is a light wash of the accent over panel, so the normal text colour
            // stays readable on it.
            val tinted = over(accent.copy(alpha = if (dark) 0.34f else 0.20f), c.panel)
            c = c.copy(
                bubbleOut = tinted,
            )
            textOnAccent = c.text
        }
        BubbleKind.Custom -> {
            // Reads the low 32 bits as an ARGB int, the same layout toStoredLong writes. A null
            // bubbleColor falls back to the accent.
            val fill = bubbleColor?.toUInt()?.toInt()?.let { Color(it) } ?: accent
            c = c.copy(
                bubbleOut = fill,
            )
            // Luminance weights the gamma-encoded channels without linearising them. For 0x1F6BFF
            // that is about 0.026 + 0.300 + 0.072 = 0.40, so white text is used. Pure white scores
            // 1.0 and gets the dark text colour.
            textOnAccent = if (luminance(fill) > 0.62f) Color(0xFF12141A) else Color.White
        }
    }

    // Done after the when so onFill and the bubble's own text colour always match the text colour
    // chosen for the outgoing bubble.
    c = c.copy(
        onFill = textOnAccent,
        onBubbleOut = textOnAccent,
    )
    return ResolvedTheme(
        dark = dark,
        colors = c,
        accent = accent,
        fontScale = fontScale,
        bubbleOutText = textOnAccent,
        bubbleRadius = bubbleRadius.coerceIn(RadiusMin, RadiusMax).dp,
        compact = density == Density.Compact,
        roundedAvatars = avatarShape == AvatarShape.Rounded,
    )
}

/** The inputs the theme bootstrap needs (no resolved [KcColors] set). */
fun Appearance.toThemeInputs(systemDark: Boolean): ThemeInputs = ThemeInputs(
    dark = isDark(systemDark),
    accent = accentFill,
    fontScale = fontScale,
)

/** The current [Appearance]; defaults to `Appearance()` when nothing is provided. */
val LocalAppearance = staticCompositionLocalOf { Appearance() }

/** Packs a [Color] into its `0xAARRGGBB` [Long] for storage/transport. */
fun Color.toStoredLong(): Long = this.toArgb().toLong() and 0xFFFFFFFFL
