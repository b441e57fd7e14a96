package ink.kuke.chat.feature.shop

import androidx.compose.ui.graphics.Color

/**
 * Glow's default reads shadows and fill, so both must stay declared before it.
 */
class SkinPaint(
    val fill: SkinFill,
    val text: Color,
    val link: Color,
    val border: Pair<Color, Float>?,
    val shadows: List<SkinShadow> = emptyList(),
    val pattern: SkinPattern? = null,
    /** 外层辉光色。默认取首条阴影色（不透明），没有阴影时退化到填充中段色。 */
    val glow: Color = shadows.firstOrNull()?.color?.copy(alpha = 1f) ?: fill.middle,
)
