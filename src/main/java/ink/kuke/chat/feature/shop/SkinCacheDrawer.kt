package ink.kuke.chat.feature.shop

import androidx.compose.runtime.State
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.Shape

/**
 * Bundles the values drawSkinCache needs so it can be run later as a one-argument function.
 */
internal class SkinCacheDrawer(
    val shape: Shape, val enabledA: Boolean, val size: Float, val paint: SkinPaint, val flagB: Boolean, val flagC: Boolean, val flagD: Boolean,
    val state: State<Float>, val sizeB: Float, val brush: Brush, val shaderBrush: ShaderBrush, val listA: List<BubbleOrnament>, val listB: List<Glyph?>,
    val flagE: Boolean, val count: Int,
) :
    Function1<Any?, Any?> {
    /**
     * The argument must be a CacheDrawScope, or the cast throws.
     */
    override fun invoke(p1: Any?): Any? = drawSkinCache(shape, enabledA, size, paint, flagB, flagC, flagD, state, sizeB, brush, shaderBrush, listA, listB, flagE, count, p1 as CacheDrawScope)
}
