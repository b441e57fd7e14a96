package ink.kuke.chat.feature.gifts

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes

// ── Drawing context ──────────────────────────────────────────────────────────
// `fill` is a flat fill; `fillRound` fills and strokes the same path with
// round joins.

internal class Glyph(val b: ImageVector.Builder) {

    fun fill(d: String, color: Color, alpha: Float = 1f) {
        b.addPath(addPathNodes(d), fill = SolidColor(color), fillAlpha = alpha)
    }

    /** Filled path outlined in the same color with round joins. */
    fun fillRound(d: String, color: Color, width: Float) {
        // Stroking in the fill colour grows the shape by half the width on every edge, so width 2
        // adds 1 unit all round.
        b.addPath(
            addPathNodes(d),
            fill = SolidColor(color),
            stroke = SolidColor(color),
            strokeLineWidth = width,
            strokeLineJoin = StrokeJoin.Round, strokeLineMiter = 4f,
        )
    }

    /** A stroked line — defaults to round caps. */
    fun line(d: String, color: Color, width: Float, alpha: Float = 1f, round: Boolean = true) {
        // No fill is passed, so only the stroke is drawn and open paths stay open.
        b.addPath(
            addPathNodes(d),
            stroke = SolidColor(color), strokeAlpha = alpha,
            strokeLineWidth = width,
            strokeLineCap = if (round) StrokeCap.Round else StrokeCap.Butt,
        )
    }

    /** Translucent white glint stroke. */
    fun glint(d: String, width: Float, alpha: Float = 0.62f) {
        line(d, WHITE, width, alpha)
    }

    /** Translucent white shine fill. */
    fun shine(d: String) {
        fill(d, WHITE, 0.6f)
    }

    fun circle(cx: Double, cy: Double, r: Double, color: Color, alpha: Float = 1f) =
        fill(circlePath(cx, cy, r), color, alpha)

    fun ellipse(cx: Double, cy: Double, rx: Double, ry: Double, color: Color, alpha: Float = 1f) =
        fill(ellipsePath(cx, cy, rx, ry), color, alpha)

    fun rect(x: Double, y: Double, w: Double, h: Double, rx: Double = 0.0, color: Color, alpha: Float = 1f) =
        fill(rectPath(x, y, w, h, rx), color, alpha)

    fun polygon(points: String, color: Color, strokeWidth: Float = 0f) {
        // A zero or negative width falls through to a plain fill.
        val d = polygonPath(points)
        // With a stroke width the polygon is filled and outlined; otherwise a plain fill.
        if (strokeWidth > 0f) fillRound(d, color, strokeWidth)
        else fill(d, color)
    }

    /** A group with rotate/scale/translate — clearGroup keeps transforms scoped. */
    fun group(
        translateX: Float = 0f, translateY: Float = 0f, scaleX: Float = 1f, scaleY: Float = 1f, rotate: Float = 0f,
        pivotX: Float = 0f, pivotY: Float = 0f,
        block: Glyph.() -> Unit,
    ) {
        b.addGroup(
            rotate = rotate, pivotX = pivotX, pivotY = pivotY,
            scaleX = scaleX, scaleY = scaleY, translationX = translateX, translationY = translateY,
        )
        // Paths added by the block land inside this group and take its rotate, scale and translate
        // about the pivot.
        this.block()
        // This closes only this group, so later paths and sibling groups do not inherit its
        // transform. Nested group calls each close their own.
        b.clearGroup()
    }
}
