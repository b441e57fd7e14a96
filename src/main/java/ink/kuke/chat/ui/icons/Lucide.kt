/*
 * Builds 24-unit stroked line icons from path strings and derives filled two-tone and solid
 * variants from them, storing each variant per source vector. All shapes are drawn black, so the
 * tint passed through KcIcon sets the final color.
 */
package ink.kuke.chat.ui.icons

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// lucide 风格线性图标 —— 1.9 线宽描边、圆头圆角。
private val duotoneCache = mutableMapOf<ImageVector, ImageVector>()
/**
 * Entries are keyed by the source vector and are never removed, so each distinct icon converted
 * stays in memory.
 */
private val solidCache = mutableMapOf<ImageVector, ImageVector>()

/**
 * Each call parses its strings again and returns a new vector, and every path is stroke-only with
 * no fill.
 */
fun lucide(name: String, vararg paths: String): ImageVector {
    val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
    paths.forEach { d ->
        b.addPath(
            pathData = PathParser().parsePathString(d).toNodes(),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.9f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        )
    }
    return b.build()
}

// ── 双色调变体 ──
// 每条路径先加一层 18% 透明度的黑色填充,再叠一层 1.9 线宽、圆头圆角的黑色描边;结果按原图标缓存。
fun ImageVector.duotone(): ImageVector {
    duotoneCache[this]?.let { return it }
    val b = ImageVector.Builder(name + "-duotone", 24.dp, 24.dp, 24f, 24f)
    // Only top-level paths are copied, and group nodes are not visited.
    root.forEach { node ->
        if (node is VectorPath) {
            // 填充层 —— 低透明度黑色
            b.addPath(pathData = node.pathData, fill = SolidColor(Color.Black.copy(alpha = 0.18f)))
            // 描边层 —— 1.9 线宽,圆头圆角
            b.addPath(
                pathData = node.pathData,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.9f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }
    }
    // The result is stored first and then read back, so every caller receives the cached instance.
    duotoneCache[this] = b.build()
    return duotoneCache[this]!!
}

// Solid 变体:黑色实心填充,另加 1.6 线宽、圆头圆角的黑色描边;结果按原图标缓存。
fun ImageVector.solid(): ImageVector {
    solidCache[this]?.let { return it }
    val b = ImageVector.Builder(name + "-solid", 24.dp, 24.dp, 24f, 24f)
    root.forEach { node ->
        if (node is VectorPath) {
            // Fill and stroke share one path, so the 1.6 stroke widens the filled shape by half
            // its width on each side.
            b.addPath(
                pathData = node.pathData,
                fill = SolidColor(Color.Black),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.6f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }
    }
    solidCache[this] = b.build()
    return solidCache[this]!!
}

@Composable
fun KcIcon(icon: ImageVector, tint: Color, modifier: Modifier = Modifier, size: Dp = 22.dp, contentDescription: String? = null) {
    // Icon's tint keeps each layer's alpha, so the 18% duotone fill stays translucent in any
    // color.
    Icon(imageVector = icon, contentDescription = contentDescription, modifier = modifier.size(size), tint = tint)
}
