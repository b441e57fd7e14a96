package ink.kuke.chat.feature.shop

import androidx.compose.runtime.State
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.graphics.Brush

internal class AvatarFrameCacheDrawer(
    val frame: AvatarFrame, val flagA: Boolean, val size: Float, val framePaint: FramePaint, val state: State<Float>, val flagB: Boolean,
    val sizeA: Float, val listA: List<FramePiece>, val flagC: Boolean, val count: Int, val listB: List<Glyph?>, val flagD: Boolean,
    val brush: Brush, val brushB: Brush, val conicBrush: CssConicBrush,
) :
    Function1<Any?, Any?> {
    /**
     * Runs drawAvatarFrameCache with the captured values. Any argument that is not a
     * CacheDrawScope fails the cast.
     */
    override fun invoke(p1: Any?): Any? = drawAvatarFrameCache(frame, flagA, size, framePaint, state, flagB, sizeA, listA, flagC, count, listB, flagD, brush, brushB, conicBrush, p1 as CacheDrawScope)
}
