/*
 * Each call appends one GlyphLayer, so later calls draw on top of earlier ones. Every shape passes
 * through put, which applies the call's placement matrix and then the current group matrix. group
 * sets that shared matrix for the calls in its block, and build snapshots the list.
 */
package ink.kuke.chat.feature.shop

import android.graphics.Matrix
import android.graphics.RectF
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke

/** Collects [GlyphLayer]s, bottom to top, into a [Glyph]. */
internal class GlyphBuilder {
    /** Transform applied to every path added inside [group]. */
    private var group: Matrix? = null
    /**
     * Exposed read-only, but backed by a mutable list that put appends to; list order is draw
     * order.
     */
    val layers: List<GlyphLayer> = mutableListOf()

    /**
     * Example: a placement scaling by 2 and a group shifting x by 10 move the point (1, 0) to (2,
     * 0), then to (12, 0).
     */
    private fun put(path: Path, color: Color?, alpha: Float, stroke: Stroke?, matrix: Matrix? = null) {
        // the call's own matrix first, then the enclosing group's
        if (matrix != null) path.asAndroidPath().transform(matrix)
        group?.let { path.asAndroidPath().transform(it) }
        (layers as MutableList<GlyphLayer>).add(GlyphLayer(path, color, alpha, stroke))
    }

    fun fill(d: String, color: Color? = null, alpha: Float = 1f, placement: Matrix? = null) =
        put(parse(d), color, alpha, null, placement)

    fun stroke(
        d: String, width: Float, color: Color? = null, alpha: Float = 1f,
        cap: StrokeCap = StrokeCap.Round, join: StrokeJoin = StrokeJoin.Miter, placement: Matrix? = null,
    ) = put(
        parse(d), color, alpha,
        // miterLimit stays at the Stroke default of 4.
        Stroke(width = width, cap = cap, join = join), placement,
    )

    /** Fills [d] and strokes its outline with butt caps and round joins. */
    fun solid(d: String, width: Float) {
        // The fill is added first so the outline stroke lands above it.
        fill(d)
        stroke(d, width, cap = StrokeCap.Butt, join = StrokeJoin.Round)
    }

    /**
     * Both add a fixed-colour, translucent fill over whatever was added before.
     */
    fun highlight(d: String) = fill(d, color = Color.White, alpha = 0.5f)
    fun shade(d: String) = fill(d, color = Color.Black, alpha = 0.16f)

    fun ellipse(
        cx: Float, cy: Float, rx: Float, ry: Float, rotate: Float = 0f,
        color: Color? = null, alpha: Float = 1f,
    ) {
        val p = android.graphics.Path().apply {
            addOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), android.graphics.Path.Direction.CW)
        }
        // Rotation is about the ellipse's own centre and happens before put applies any group
        // matrix.
        if (rotate != 0f) p.transform(Matrix().apply { setRotate(rotate, cx, cy) })
        put(p.asComposePath(), color, alpha, null)
    }

    fun ellipseStroke(
        cx: Float, cy: Float, rx: Float, ry: Float, width: Float,
        color: Color? = null, alpha: Float = 1f,
    ) {
        val p = android.graphics.Path().apply {
            addOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), android.graphics.Path.Direction.CW)
        }
        // This method takes no placement matrix, so only the group matrix moves this outline.
        put(p.asComposePath(), color, alpha, Stroke(width))
    }

    fun circle(cx: Float, cy: Float, r: Float, color: Color? = null, alpha: Float = 1f) =
        ellipse(cx, cy, r, r, color = color, alpha = alpha)

    fun roundRect(
        x: Float, y: Float, w: Float, h: Float, r: Float,
        color: Color? = null, alpha: Float = 1f, placement: Matrix? = null,
    ) {
        val p = android.graphics.Path().apply {
            addRoundRect(RectF(x, y, x + w, y + h), r, r, android.graphics.Path.Direction.CW)
        }
        put(p.asComposePath(), color, alpha, null, placement)
    }

    /** Applies [matrix] to every path added inside [block], then restores the previous group. */
    fun group(matrix: Matrix, block: GlyphBuilder.() -> Unit) {
        // Nested groups do not combine: the inner matrix replaces the outer one until its block
        // returns, and then saved is put back.
        val saved = group
        group = matrix
        block()
        group = saved
    }

    /**
     * toList copies the layers, so later additions do not change a glyph that was already built.
     */
    fun build(): Glyph = Glyph(layers.toList())
}
