/*
 * Turns a numeric level into a row of small drawn icons. splitLevel greedily breaks the level into
 * a count per LevelIconKind, walking the entries in declaration order. LevelIcons remembers that
 * split and emits one LevelGlyph per unit, optionally capped and followed by the number. Each
 * LevelGlyph picks a four-colour Palette for its kind and the theme's dark flag, then scales a
 * Canvas so drawGlyph can paint shapes laid out on a 16x16 grid. The star, moon and crown paths
 * are built lazily once and shared by every glyph, while the sun's paths are rebuilt on each draw.
 */
package ink.kuke.chat.feature.level

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.theme.KcTheme
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Breaks a level into the largest icon kinds first, e.g. several moons then the remaining stars.
fun splitLevel(level: Int): List<LevelPart> {
    // Negative levels are clamped to zero, so they yield an empty list.
    var remaining = level.coerceAtLeast(0)
    val parts = mutableListOf<LevelPart>()
    for (kind in LevelIconKind.entries) {
        // Greedy integer division: if the first entry were worth 4 levels and the next worth 1,
        // level 10 would give 2 of the first, leaving 2, then 2 of the second. Any remainder
        // smaller than every kind's levels is not represented.
        val count = remaining / kind.levels
        if (count > 0) {
            parts.add(LevelPart(kind, count))
            remaining -= count * kind.levels
        }
    }
    return parts
}

/**
 * Produces "count label" pairs separated by spaces; an empty list gives an empty string.
 */
fun describeParts(parts: List<LevelPart>): String =
    parts.joinToString(" ") { "${it.count} ${it.kind.label}" }

/**
 * The four slots are used by drawGlyph as fill (first), highlight (second), outline (third) and
 * accent (fourth). The star never reads the fourth slot, so it is transparent there.
 */
private fun palette(kind: LevelIconKind, dark: Boolean): Palette = when (kind) {
    LevelIconKind.Star -> if (dark) Palette(
        Color(0xFFFFD04A), Color(0xFFFFE996), Color(0xFFC98A0A), Color.Transparent,
    ) else Palette(
        Color(0xFFFFC933), Color(0xFFFFE996), Color(0xFFDD9100), Color.Transparent,
    )
    LevelIconKind.Moon -> if (dark) Palette(
        Color(0xFFFFECB5), Color(0xFFFFFAE6), Color(0xFFB58A34), Color(0xFFFFC24A),
    ) else Palette(
        Color(0xFFFFE394), Color(0xFFFFFAE6), Color(0xFFC48F24), Color(0xFFF2B02E),
    )
    LevelIconKind.Sun -> if (dark) Palette(
        Color(0xFFFFA63A), Color(0xFFFFD591), Color(0xFFC85C0C), Color(0xFFFF9226),
    ) else Palette(
        Color(0xFFFF9A26), Color(0xFFFFD591), Color(0xFFDC6205), Color(0xFFFF8412),
    )
    LevelIconKind.Crown -> if (dark) Palette(
        Color(0xFFFFC42E), Color(0xFFFFE796), Color(0xFFB57A0C), Color(0xFFF0565B),
    ) else Palette(
        Color(0xFFF8B716), Color(0xFFFFE796), Color(0xFFBD7700), Color(0xFFE5484D),
    )
}

private fun svgPath(d: String): Path = PathParser().parsePathString(d).toPath()

private val starPath by lazy {
    Path().apply {
        // Ten vertices alternate between the outer radius 7 and the inner radius 3.15 every 36
        // degrees around (8, 8.55). Index 0 is the top tip at (8, 1.55).
        repeat(10) { index ->
            val point = pointOf(8f, 8.55f, if (index % 2 == 0) 7f else 3.15f, index * 36f)
            if (index == 0) moveTo(point.x, point.y) else lineTo(point.x, point.y)
        }
        close()
    }
}

private val starFacets by lazy {
    Path().apply {
        // Each facet is a triangle from an arm's tip (radius 6.5), back 36 degrees to the
        // neighbouring valley (radius 2.9), then to the centre. Filled in the highlight colour,
        // these shade one side of every arm.
        repeat(5) { index ->
            val angle = index * 72f
            val outer = pointOf(8f, 8.55f, 6.5f, angle)
            val valley = pointOf(8f, 8.55f, 2.9f, angle - 36f)
            moveTo(outer.x, outer.y)
            lineTo(valley.x, valley.y)
            lineTo(8f, 8.55f)
            close()
        }
    }
}

private val moonBody by lazy {
    svgPath("M13.9 9.9A6.4 6.4 0 1 1 6.1 2.1A5.8 5.8 0 0 0 13.9 9.9Z")
}
private val moonShade by lazy { svgPath("M4 5.3A5.5 5.5 0 0 0 3.7 11.5") }
private val moonSpark by lazy {
    svgPath("M11.9 2.2Q12.2 4 14 4.3Q12.2 4.6 11.9 6.4Q11.6 4.6 9.8 4.3Q11.6 4 11.9 2.2Z")
}

private val crownBody by lazy {
    svgPath("M2.75 11.3L1.75 5.5L5.3 8.1L8 3.6L10.7 8.1L14.25 5.5L13.25 11.3Z")
}

/**
 * Angle 0 points straight up and angles grow clockwise, because y is subtracted on a y-down
 * canvas. For example, 90 degrees with radius 7 around (8, 8.55) gives (15, 8.55).
 */
private fun pointOf(cx: Float, cy: Float, radius: Float, degrees: Float): Offset {
    val radians = degrees * PI.toFloat() / 180f
    return Offset(cx + radius * sin(radians), cy - radius * cos(radians))
}

/**
 * The outline is stroked after the fill so it stays visible on top. Its 0.9 width is in grid units
 * and is scaled with the rest of the glyph.
 */
private fun DrawScope.fillAndEdge(path: Path, fill: Color, edge: Color) {
    drawPath(path, color = fill)
    drawPath(path, color = edge, style = Stroke(width = 0.9f, join = StrokeJoin.Round))
}

private fun DrawScope.line(path: Path, color: Color, width: Float) {
    drawPath(path, color = color, style = Stroke(width = width, cap = StrokeCap.Round))
}

private fun DrawScope.drawGlyph(kind: LevelIconKind, p: Palette) {
    when (kind) {
        LevelIconKind.Star -> {
            fillAndEdge(starPath, p.first, p.third)
            drawPath(starFacets, color = p.second)
        }
        LevelIconKind.Moon -> {
            fillAndEdge(moonBody, p.first, p.third)
            line(moonShade, p.second, 1.1f)
            drawPath(moonSpark, color = p.fourth)
        }
        LevelIconKind.Sun -> {
            // Eight rays sit 45 degrees apart, running from radius 5.6 to 7.1. They therefore
            // start outside the 3.75 disc drawn next and do not overlap it.
            val rays = Path().apply {
                repeat(8) { index ->
                    val angle = index * 45f
                    moveTo(pointOf(8f, 8f, 5.6f, angle).x, pointOf(8f, 8f, 5.6f, angle).y)
                    lineTo(pointOf(8f, 8f, 7.1f, angle).x, pointOf(8f, 8f, 7.1f, angle).y)
                }
            }
            line(rays, p.fourth, 1.5f)
            drawCircle(color = p.first, radius = 3.75f, center = Offset(8f, 8f))
            drawCircle(
                color = p.third,
                radius = 3.75f,
                center = Offset(8f, 8f),
                style = Stroke(width = 0.9f),
            )
            line(svgPath("M5.9 7.5A2.3 2.3 0 0 1 7.6 5.85"), p.second, 1.1f)
        }
        LevelIconKind.Crown -> {
            fillAndEdge(crownBody, p.first, p.third)
            // The band sits below the body, whose lowest points are at y 11.3, leaving a 0.6 gap.
            // Its corner radius of 1.05 is half its 2.1 height, so the ends are fully rounded.
            drawRoundRect(
                color = p.third,
                topLeft = Offset(2.7f, 11.9f),
                size = Size(10.6f, 2.1f),
                cornerRadius = CornerRadius(1.05f),
            )
            // Each triple is (centre x, centre y, radius) of a ball just above one of the body's
            // three peaks at (1.75, 5.5), (8, 3.6) and (14.25, 5.5).
            listOf(Triple(1.75f, 4.9f, 1.05f), Triple(8f, 3f, 1.1f), Triple(14.25f, 4.9f, 1.05f))
                .forEach { (cx, cy, radius) ->
                    drawCircle(color = p.second, radius = radius, center = Offset(cx, cy))
                    drawCircle(
                        color = p.third,
                        radius = radius,
                        center = Offset(cx, cy),
                        style = Stroke(width = 0.7f),
                    )
                }
            drawCircle(color = p.fourth, radius = 1.2f, center = Offset(8f, 9.4f))
            line(svgPath("M3.55 7.9L3.95 10.3"), Color.White.copy(alpha = 0.7f), 0.9f)
        }
    }
}

@Composable
fun LevelGlyph(
    kind: LevelIconKind,
    size: Dp = 13.dp,
    modifier: Modifier = Modifier,
) {
    val dark = KcTheme.colors.isDark
    // The palette is recomputed only when the kind or the theme's dark flag changes.
    val palette = remember(kind, dark) { palette(kind, dark) }
    Canvas(modifier = modifier.size(size)) {
        // Glyph geometry is authored on a 16x16 grid.
        val scale = this.size.width / 16f
        // Only the width sets the scale, and Modifier.size keeps the canvas square. Pivoting at
        // the origin maps grid (0, 0) to the top-left corner: for instance, 26 px wide gives a
        // scale of 1.625.
        scale(scale, scale, pivot = Offset.Zero) { drawGlyph(kind, palette) }
    }
}

@Composable
fun LevelIcons(
    level: Int,
    modifier: Modifier = Modifier,
    size: Dp = 13.dp,
    capped: Boolean = false,
    showCount: Boolean = false,
    wrap: Boolean = false,
) {
    if (level < 1) return
    val parts = remember(level) { splitLevel(level) }
    // This return is reached when the level is positive but smaller than every kind's levels.
    if (parts.isEmpty()) return

    // remainingGlyphs is a local declared inside the lambda, so it starts afresh on every
    // composition. With capped set, at most six glyphs are shown in total: parts of 4 and 5 show
    // 4, then 2.
    val glyphs: @Composable () -> Unit = {
        var remainingGlyphs = if (capped) 6 else Int.MAX_VALUE
        parts.forEach { part ->
            val count = minOf(part.count, remainingGlyphs)
            repeat(count) { LevelGlyph(part.kind, size = size) }
            remainingGlyphs -= minOf(part.count, remainingGlyphs)
        }
        if (showCount) {
            // The text is sized relative to the icons, so a 13 dp icon gives 11.7 sp. It sits in
            // the same Row or FlowRow, which means the 1 dp spacing also applies before it.
            Text(
                text = level.toString(),
                modifier = Modifier.padding(start = 3.dp),
                color = KcTheme.colors.muted,
                fontSize = (0.9f * size.value).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    // wrap breaks a long row onto further lines instead of running past the width.
    if (wrap) {
        FlowRow(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(1.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) { glyphs() }
    } else Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { glyphs() }
}
