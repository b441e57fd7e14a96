package ink.kuke.chat.feature.level

import androidx.compose.ui.graphics.Color

/** Four colours. */
internal class Palette(
    val first: Color,
    val second: Color,
    val third: Color,
    val fourth: Color,
)
