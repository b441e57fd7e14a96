/*
 * Builds a linear gradient shader whose axis runs through the box centre at a CSS angle, its
 * length being the box projected onto that axis.
 */
package ink.kuke.chat.feature.shop

import android.graphics.Shader

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.ShaderBrush

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

// 复刻 CSS linear-gradient(角度, 颜色 位置%...)：把 0-100 映射到沿角度方向跨过
// 盒子的投影区间，其外端点常值填充。
internal class CssLinearBrush(
    private val angle: Float,
    private val stops: List<Pair<Float, Color>>,
) : ShaderBrush() {
    override fun createShader(size: Size): Shader {
        val a = Math.toRadians(angle.toDouble())
        val ux = sin(a).toFloat()
        val uy = -cos(a).toFloat()                 // 渐变方向（CSS 0°=上，顺时针）
        val w = size.width; val h = size.height
        // Example: a 100×50 box at 90° gives ux = 1, uy ≈ 0, d = 100, so the stops span x = 0 to
        // 100 at mid-height.
        val d = abs(w * ux) + abs(h * uy)          // 沿渐变方向跨过盒子的投影长度
        val cx = w / 2; val cy = h / 2
        val sx = cx - ux * d / 2; val sy = cy - uy * d / 2   // 0% 锚点
        val ex = cx + ux * d / 2; val ey = cy + uy * d / 2   // 100% 锚点
        // The default clamp tile mode fills beyond each end with that end's color.
        return LinearGradientShader(
            Offset(sx, sy), Offset(ex, ey),
            stops.map { it.second }, stops.map { it.first },
        )
    }
}
