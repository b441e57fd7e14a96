/*
 * Read-only holder for one firework: an x/y position, an at value, and its colors.
 */
package ink.kuke.chat.feature.gifts

import androidx.compose.ui.graphics.Color

internal class Firework(
    val x: Float,
    val y: Float,
    val at: Float,
    val colors: List<Color>,
)
