package ink.kuke.chat.ui.theme

import androidx.compose.ui.graphics.Color

/** Semantic color tokens for light and dark modes. */
data class KcColors(
    // surfaces
    val rail: Color,
    val list: Color,
    val chat: Color,
    val panel: Color,
    val panelMuted: Color,
    val raised: Color,
    val fill: Color,
    val onFill: Color,
    // accent
    val accent: Color,
    val accentSoft: Color,
    // text
    val text: Color,
    val muted: Color,
    val subtle: Color,
    // borders / states
    val border: Color,
    val borderStrong: Color,
    val active: Color,
    // bubbles
    val bubbleIn: Color,
    val bubbleOut: Color,
    // status
    val unread: Color,
    val danger: Color,
    val ok: Color,
    val warn: Color,
    val star: Color,
    // misc
    val scrim: Color,
    val isDark: Boolean,
    /** Text/tint drawn on the outgoing chat bubble. */
    val onBubbleOut: Color = Color.White,
)
