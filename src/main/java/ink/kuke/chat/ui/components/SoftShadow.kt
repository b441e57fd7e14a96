/*
 * Fakes a blurred drop shadow by drawing eight expanding translucent rounded rectangles behind the
 * content, shifted down by the offset.
 */
package ink.kuke.chat.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

// 多层外扩渐隐(+Y 偏移),低单层透明度叠多圈模拟扩散阴影;在 drawBehind 内 toPx 以响应密度
fun Modifier.softShadow(blur: Dp, offsetY: Dp, color: Color, corner: Dp): Modifier = drawBehind {
    // Nearly transparent colors draw nothing.
    if (color.alpha <= 0.001f) return@drawBehind
    val blurPx = blur.toPx()
    val offY = offsetY.toPx()
    val rings = 8
    // 从最外圈向内绘制;恒定基础透明度 + 越往内越强的平方项,模拟阴影径向渐弱
    for (i in rings downTo 1) {
        val t = i.toFloat() / rings
        val spread = blurPx * t
        // With alpha 1, the outer ring (t = 1) gets 0.045 and the inner ring (t = 0.125) about
        // 0.466, and the overlapping rings add up near the edge.
        val a = color.alpha * 0.045f + color.alpha * (1f - t) * (1f - t) * 0.55f
        drawRoundRect(
            color = color.copy(alpha = a),
            topLeft = Offset(-spread, offY - spread),
            size = Size(size.width + 2 * spread, size.height + 2 * spread),
            cornerRadius = CornerRadius(corner.toPx() + spread)
        )
    }
}
