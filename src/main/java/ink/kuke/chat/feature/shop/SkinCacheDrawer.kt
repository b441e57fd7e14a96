/*
 * Captures every skin drawing input in one function object that later runs drawSkinCache with them
 * and the cache-draw scope it receives.
 */
package ink.kuke.chat.feature.shop

import androidx.compose.runtime.State
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.Shape

internal class SkinCacheDrawer(
    val shape: Shape, val breathe: Boolean, val density: Float, val paint: SkinPaint, val shimmer: Boolean, val dark: Boolean, val scan: Boolean,
    val clock: State<Float>, val skinPhase: Float, val flowBrush: Brush, val patternBrush: ShaderBrush, val ornaments: List<BubbleOrnament>, val ornGlyphs: List<Glyph?>,
    val reduced: Boolean, val seedN: Int,
) :
    Function1<Any?, Any?> {
    /**
     * The cast throws ClassCastException for any argument other than a CacheDrawScope; clock is
     * passed on as a State, not read here.
     */
    override fun invoke(scope: Any?): Any? = drawSkinCache(shape, breathe, density, paint, shimmer, dark, scan, clock, skinPhase, flowBrush, patternBrush, ornaments, ornGlyphs, reduced, seedN, scope as CacheDrawScope)
}
