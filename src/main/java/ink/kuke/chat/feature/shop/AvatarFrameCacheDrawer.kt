/*
 * Holds every input of one avatar-frame draw so the draw can be passed around as a plain
 * one-argument function. When invoked with a CacheDrawScope, it forwards all captured values plus
 * that scope to drawAvatarFrameCache and returns that call's result.
 */
package ink.kuke.chat.feature.shop

import androidx.compose.runtime.State
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.graphics.Brush

/**
 * Field order mirrors drawAvatarFrameCache's positional parameters, with the scope appended last.
 */
internal class AvatarFrameCacheDrawer(
    val frame: AvatarFrame, val rounded: Boolean, val density: Float, val paint: FramePaint, val clock: State<Float>, val flicker: Boolean,
    val framePhase: Float, val pieces: List<FramePiece>, val reduced: Boolean, val seedN: Int, val pieceGlyphs: List<Glyph?>, val pulse: Boolean,
    val bg: Brush, val spinBrush: Brush, val shineBrush: CssConicBrush,
) :
    Function1<Any?, Any?> {
    /**
     * Runs drawAvatarFrameCache with the captured values. Any argument that is not a
     * CacheDrawScope fails the cast.
     */
    override fun invoke(scope: Any?): Any? = drawAvatarFrameCache(frame, rounded, density, paint, clock, flicker, framePhase, pieces, reduced, seedN, pieceGlyphs, pulse, bg, spinBrush, shineBrush, scope as CacheDrawScope)
}
