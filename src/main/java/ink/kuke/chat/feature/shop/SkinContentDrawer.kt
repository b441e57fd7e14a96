package ink.kuke.chat.feature.shop

import android.graphics.Paint
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

internal class SkinContentDrawer(
    val state: State<Float>, val enabled: Boolean, val size: Float, val path: Path, val paint: Paint, val brush: Brush,
    val shaderBrush: ShaderBrush, val brushB: Brush, val brushC: Brush, val listA: List<Pair<Path, Paint>>, val listB: List<BubbleOrnament>,
    val sizeA: Float, val sizeB: Float, val sizeC: Float, val sizeD: Float, val sizeE: Float, val listC: List<Glyph?>, val sizeF: Float,
    val flag: Boolean, val count: Int,
) :
    Function1<Any?, Any?> {
    /**
     * Passes all twenty captured values to drawSkinContent in their declared order. The argument
     * must be a ContentDrawScope, or the cast throws.
     */
    override fun invoke(p1: Any?): Any? = drawSkinContent(state, enabled, size, path, paint, brush, shaderBrush, brushB, brushC, listA, listB, sizeA, sizeB, sizeC, sizeD, sizeE, listC, sizeF, flag, count, p1 as ContentDrawScope)
}
