package ink.kuke.chat.feature.appearance

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import ink.kuke.chat.ui.theme.fontScales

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
    val bubbleRadius: Int = 14,
    val density: Density = Density.Cozy,
    val avatarShape: AvatarShape = AvatarShape.Circle,
    val fontIndex: Int = 1,
) {
    /**
     * An unknown presetId falls back to the first preset. An empty themePresets list would throw
     * here.
     */
    val preset: ThemePreset get() = themePresets.firstOrNull { it.id == presetId } ?: themePresets.first()
    /**
     * An out-of-range fontIndex is clamped to the nearest valid index.
     */
    val fontScale: Float get() = fontScales[fontIndex.coerceIn(0, fontScales.lastIndex)].toFloat()
    val effectiveBubble: BubbleKind get() = bubbleKind ?: preset.bubble

    val isDefault: Boolean get() = this == Appearance()

    /** Short human summary for the settings list: preset name and dark-mode label. */
    val summary: String get() = "${preset.name} · ${mode.label}"

    /** Resolve the actual dark/light based on the dark-mode setting + system. */
    fun isDark(systemDark: Boolean): Boolean = when (mode) {
        DarkMode.System -> systemDark
        DarkMode.Light -> false
        DarkMode.Dark -> true
    }

    /**
     * The fill always uses the preset's light accent when there is no override, even in dark mode.
     */
    val accentFill: Color get() = accent?.let { Color(it.toInt()) } ?: preset.accentLight

    fun accentText(dark: Boolean): Color = accent?.let {
        val c = Color(it.toInt())
        // With an accent override in dark mode, the override is blended 25% toward white rather
        // than using the preset's dark accent.
        if (dark) lerp(c, Color.White, 0.25f) else c
    } ?: if (dark) preset.accentDark else preset.accentLight
}
