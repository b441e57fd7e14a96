package ink.kuke.chat.feature.appearance

import androidx.compose.ui.graphics.Color

/**
 * A quick-pick "look": a tint, a deep and a pale accent, and a bubble shape.
 */
data class ThemePreset(
    val id: String,
    val label: String,
    /** One short line describing the preset. */
    val blurb: String,
    /** The deeper accent: the fill, and the accent drawn on light surfaces. */
    val dark: Color,
    /** The paler accent drawn on dark surfaces. */
    val light: Color,
    /** ARGB tint for this preset. */
    val tint: Int,
    val bubble: BubbleKind,
)
