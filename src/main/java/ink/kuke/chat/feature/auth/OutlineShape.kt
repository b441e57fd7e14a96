package ink.kuke.chat.feature.auth

import androidx.compose.ui.graphics.Path

/**
 * 节点轮廓。
 * [path] 为轮廓路径；[svgW]/[svgH] 为源 SVG 的宽高。
 */
class OutlineShape(val path: Path, val svgW: Float, val svgH: Float)
