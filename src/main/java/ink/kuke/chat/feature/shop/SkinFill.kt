/*
 * Models a skin fill as one solid colour or as a gradient of position-colour stops.
 */
package ink.kuke.chat.feature.shop

import androidx.compose.ui.graphics.Color

/**
 * Gradients use index stops.size / 2, so 3 stops give index 1 and 4 give index 2, the later middle
 * stop; empty stops make main throw IndexOutOfBoundsException.
 */
sealed interface SkinFill {
    /** 取代表色：渐变取中间停点。 */
    val main: Color
        get() =
            when (this) {
                is Solid -> color
                is Linear -> stops[stops.size / 2].second
                is Radial -> stops[stops.size / 2].second
                is Conic -> stops[stops.size / 2].second
            }

    data class Solid(val color: Color) : SkinFill

    data class Linear(
        val angle: Float,
        val stops: List<Pair<Float, Color>>,
    ) : SkinFill

    data class Radial(val stops: List<Pair<Float, Color>>) : SkinFill

    data class Conic(val from: Float, val stops: List<Pair<Float, Color>>) : SkinFill
}
