package ink.kuke.chat.feature.appearance

import androidx.compose.ui.graphics.Color

/**
 * A quick-pick "look": a tint, a light and a dark accent, and a bubble shape.
 */
data class ThemePreset(
    val id: String,
    val name: String,
    /** One short line describing the preset. */
    val tagline: String,
    val accentLight: Color,
    val accentDark: Color,
    /** ARGB tint for this preset. */
    val tint: Int,
    val bubble: BubbleKind,
)
