package ink.kuke.chat.feature.birthday

import androidx.compose.ui.graphics.Color

/**
 * Immutable per-piece values; private, so only code in this file builds them.
 */
private class Confetti(
    val x: Float, val delay: Float, val speed: Float, val drift: Float,
    val spin: Float, val color: Color, val w: Float, val h: Float
)
