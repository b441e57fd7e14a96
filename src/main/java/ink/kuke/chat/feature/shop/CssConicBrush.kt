/*
 * Turns a CSS conic-gradient start angle and color stops into a sweep shader rotated about the box
 * centre.
 */
package ink.kuke.chat.feature.shop

import android.graphics.Matrix
import android.graphics.Shader

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.SweepGradientShader

/** CSS conic-gradient(from θ) → 扫描渐变。*/
class CssConicBrush(
    private val from: Float,
    private val stops: List<Pair<Float, Color>>,
    private val extra: Float = 0f,
) : ShaderBrush() {
    override fun createShader(size: Size): Shader {
        val c = Offset(size.width / 2, size.height / 2)
        // Colors and positions come from the same list, so their counts always match; positions go
        // to the shader unchanged.
        val shader = SweepGradientShader(c, stops.map { it.second }, stops.map { it.first })
        // CSS 0° 朝上、顺时针；Android 扫描 0 朝右、顺时针 → 额外 -90°
        val m = Matrix().apply { setRotate(from - 90f + extra, c.x, c.y) }
        shader.setLocalMatrix(m)
        return shader
    }
}
