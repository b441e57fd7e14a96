package ink.kuke.chat.feature.shop

import android.graphics.Matrix
import android.graphics.Shader
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RadialGradientShader
import androidx.compose.ui.graphics.ShaderBrush
import kotlin.math.sqrt

/**
 * A `radial-gradient(ellipse at center, …)` painter. `RadialGradientShader` is circular; we get the
 * ellipse by scaling Y about the centre with a local matrix, so the gradient fills the whole box.
 */
internal class CssRadialBrush(private val stops: List<Pair<Float, Color>>) : ShaderBrush() {
    override fun createShader(size: Size): Shader {
        // Both sides are held to at least 1 so the radius is never zero and h / w never divides by
        // zero.
        val w = size.width.coerceAtLeast(1f)
        val h = size.height.coerceAtLeast(1f)
        val cx = w / 2f
        val cy = h / 2f
        // ellipse at center — reaches the far corners
        val r = w / 2f * sqrt(2f)
        val shader = RadialGradientShader(
            center = Offset(cx, cy),
            radius = r,
            colors = stops.map { it.second },
            colorStops = stops.map { it.first },
        )
        // Squashing Y by h / w makes the vertical radius about 70.7, so the corner offset (100,
        // 50) lands exactly on the ellipse.
        shader.setLocalMatrix(Matrix().apply { setScale(1f, h / w, cx, cy) })
        return shader
    }
}
