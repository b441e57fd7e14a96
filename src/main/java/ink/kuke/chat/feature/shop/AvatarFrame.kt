/*
 * Pairs a light and a dark FramePaint for an avatar frame with the width, gap, animation and
 * pieces that both share.
 */
package ink.kuke.chat.feature.shop

import androidx.compose.ui.graphics.Color

/**
 * 头像框的方案：浅 / 深各一幅 [FramePaint]，外加二者共用的尺寸与动画。
 */
class AvatarFrame(
    val light: FramePaint,
    val dark: FramePaint,
    val width: Float,
    val gap: Float,
    val animation: FrameAnimation,
    val pieces: List<FramePiece>,
) {
    /**
     * Only this picks by theme; ring and glow always read the light paint.
     */
    fun paint(isDark: Boolean): FramePaint = if (isDark) dark else light

    /** 浅色方案的填充。 */
    val ring: SkinFill
        get() = light.fill

    /** 浅色方案的光晕颜色；没有光晕时为 null。 */
    val glow: Color?
        get() = light.glow?.first
}
