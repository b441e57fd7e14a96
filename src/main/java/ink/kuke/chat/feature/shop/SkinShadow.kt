/*
 * One box-shadow layer; readShadow clamps offsets, blur and spread.
 */
package ink.kuke.chat.feature.shop

import androidx.compose.ui.graphics.Color

class SkinShadow(
    val x: Float,
    val y: Float,
    val blur: Float,
    val spread: Float,
    val color: Color,
)
