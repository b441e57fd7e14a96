package ink.kuke.chat.feature.appearance

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import ink.kuke.chat.ui.theme.KcColors

/** The effective, resolved theme. */
data class ResolvedTheme(
    val dark: Boolean,
    val colors: KcColors,
    val accent: Color,
    val fontScale: Float,
    /** Bubble text colour for our messages. */
    val bubbleOutText: Color,
    val bubbleRadius: Dp,
    val compact: Boolean,
    val roundedAvatars: Boolean,
)
