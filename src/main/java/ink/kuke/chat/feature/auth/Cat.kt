package ink.kuke.chat.feature.auth

import androidx.compose.ui.graphics.Color

/** Category colours. Drop colours default to fill/stroke, the input stroke to [stroke]. */
class Cat(
    val fill: Color,
    val stroke: Color,
    val dropFill: Color = fill,
    val dropStroke: Color = stroke,
    val inputStroke: Color? = stroke,
    val ext: Boolean = false,
)
