/*
 * Holds twenty drawing values fixed at construction and forwards them, with the scope it is
 * invoked with, to `drawSkinContent` as a one-argument function.
 */
package ink.kuke.chat.feature.shop

import android.graphics.Paint
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

/**
 * All values stay fixed once constructed; `clock` is the only `State`, so it can change between
 * invocations without rebuilding the drawer.
 */
internal class SkinContentDrawer(
    val clock: State<Float>, val breathe: Boolean, val skinPhase: Float, val path: Path, val breatheInnerPaint: Paint, val flowBrush: Brush,
    val patternBrush: ShaderBrush, val shimmerBrush: Brush, val scanBrush: Brush, val breatheLayers: List<Pair<Path, Paint>>, val ornaments: List<BubbleOrnament>,
    val w: Float, val h: Float, val shimmerW: Float, val tanSkew: Float, val scanH: Float, val ornGlyphs: List<Glyph?>, val density: Float,
    val reduced: Boolean, val seedN: Int,
) :
    Function1<Any?, Any?> {
    /**
     * Passes all twenty captured values to drawSkinContent in their declared order. The argument
     * must be a ContentDrawScope, or the cast throws.
     */
    override fun invoke(scope: Any?): Any? = drawSkinContent(clock, breathe, skinPhase, path, breatheInnerPaint, flowBrush, patternBrush, shimmerBrush, scanBrush, breatheLayers, ornaments, w, h, shimmerW, tanSkew, scanH, ornGlyphs, density, reduced, seedN, scope as ContentDrawScope)
}
