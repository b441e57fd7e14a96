package ink.kuke.chat.feature.level

import androidx.compose.ui.graphics.Color

/** Four colours. */
private class Palette(
    val a: Color,
    val b: Color,
    val c: Color,
    val d: Color,
)
