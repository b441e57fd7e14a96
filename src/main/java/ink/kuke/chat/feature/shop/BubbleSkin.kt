/*
 * Holds a chat bubble's light and dark SkinPaint plus a shared radius, animation, ornaments and
 * font; how far top and bottom ornaments overhang is computed once at construction.
 */
package ink.kuke.chat.feature.shop

import kotlin.math.ceil
import kotlin.math.max

/**
 * 对话框皮肤的方案：浅 / 深各一套配色。
 */
class BubbleSkin(
    val light: SkinPaint,
    val dark: SkinPaint,
    val radius: Int?,
    val animation: BubbleAnimation = BubbleAnimation.None,
    /** 角上叠的装饰物；空 = 没有。 */
    val ornaments: List<BubbleOrnament> = emptyList(),
    val font: SkinFont? = null,
) {
    /**
     * For example, one top ornament of size 20 gives max(8, 12) - 3 = 9.
     */
    val marginTop: Int = rise('t')
    val marginBottom: Int = rise('b')

    fun paint(isDark: Boolean): SkinPaint = if (isDark) dark else light

    /** 某一边（'t' / 'b'）的装饰物伸出气泡的距离，向上取整，不小于 0。 */
    private fun rise(edge: Char): Int
        = ceil(
        ornaments.filter { it.corner[0] == edge }
            .maxOfOrNull { o -> max(o.size * 0.4f, o.size - 8f) - 3f }
            ?.coerceAtLeast(0f) ?: 0f).toInt()

    /**
     * A null font returns this skin unchanged, so this cannot remove a font.
     */
    fun withFont(font: SkinFont?): BubbleSkin
        = font?.let { BubbleSkin(light, dark, radius, animation, ornaments, it) } ?: this
}
