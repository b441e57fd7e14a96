/*
 * Draws tiered achievement badges on a Compose Canvas, using path strings and shapes laid out in a
 * 48-unit square coordinate space. BadgeGlyph picks a glyph name and clamps the tier. It scales
 * the canvas so 48 units span its width, and can wrap all drawing in one desaturated,
 * half-transparent layer. drawBadge paints in a fixed order: ribbons for tiers 3 and 4, then the
 * rim from drawRim, then a disc coloured from DISC, then one glyph function scaled by 0.82 around
 * the centre. Small helpers turn polar coordinates into SVG path text (on, arc) or vertex lists
 * (pt, star), which fill, stroke and poly parse and draw.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Six colours: drawRim gives each one a 60° arc for tier 4, and rainbow() gives each one a band.
 */
private val RAINBOW = listOf(Color(0xFFFF5A5F), Color(0xFFFF9F3A), Color(0xFFFFD43B), Color(0xFF57CC72), Color(0xFF3FA8FF), Color(0xFF9A6CFF))
private val GREEN = Color(0xFF4FBF6F); private val GREEN_LO = Color(0xFF36A057)
private val PINK = Color(0xFFFF7FB0); private val PINK_LO = Color(0xFFE9578F)
private val BLUE = Color(0xFF45B0FF); private val BLUE_LO = Color(0xFF2588E3)
private val PURPLE = Color(0xFFA06BFF); private val PURPLE_LO = Color(0xFF7D48E6)
private val YELLOW = Color(0xFFFFCC33); private val YELLOW_LO = Color(0xFFF2A516)
/**
 * GLINT and SHINE are semi-transparent white, used for the small highlight strokes and dots.
 */
private val WHITE = Color(0xFFFFFFFF); private val GLINT = Color(0xFFFFFFFF).copy(alpha = 0.62f); private val SHINE = Color(0xFFFFFFFF).copy(alpha = 0.65f)

/** 아이콘 키별 메달 원 색. */
private val DISC = mapOf(
    "clover" to 0xFFE3F7E4, "sparkle" to 0xFFFFF4D6, "rings" to 0xFFFFE5EF, "moon" to 0xFF2F3A78,
    "sun" to 0xFFFFF1CC, "balloons" to 0xFFFFE5F1, "weekend" to 0xFFE2F2FF, "gems" to 0xFFE6F4FF,
    "cake" to 0xFFFFF0E6, "hearts" to 0xFFFFE8EE, "house" to 0xFFFFF3DF, "firework" to 0xFF26285C,
    "sunmoon" to 0xFF3A3F86, "rainbow" to 0xFFDFF2FF, "chaos" to 0xFFEDE6D9, "harmony" to 0xFFF3E6FF,
    "horn" to 0xFFEFE7FF, "unknown" to 0xFFE8EAF0,
)

/**
 * A key counts as drawable only if it has a disc colour. A DISC entry with no matching branch in
 * drawBadge draws fallback() on that disc colour.
 */
private val ArtNames = DISC.keys

/**
 * 등급(tier 1~4) 배지 글리프.
 * dimmed=미획득. unknown=미정의(?).
 */
@Composable
fun BadgeGlyph(
    icon: String,
    tier: Int,
    iconSize: Dp = 40.dp,
    dimmed: Boolean = false,
    unknown: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // unknown이면 '?' 글리프, 등록되지 않은 키는 fallback 별
    val name = when {
        // The unknown flag wins over any icon value.
        unknown -> "unknown"
        // Keys missing from DISC become "fallback". That name has no DISC entry, so drawBadge uses
        // its default disc colour.
        icon in ArtNames -> icon
        else -> "fallback"
    }
    // Out-of-range tiers are clamped, so 0 draws as tier 1 and 7 draws as tier 4.
    val t = tier.coerceIn(1, 4)
    Canvas(modifier.size(iconSize)) {
        // 48viewBox 좌표계 그대로, 캔버스 크기로 균등 스케일 (SVG 비율 보존)
        val k = size.width / 48f
        // Scaling about Offset.Zero keeps (0, 0) at the top-left corner, so every glyph coordinate
        // maps straight onto the canvas.
        withTransform({ scale(k, k, Offset.Zero) }) {
            if (dimmed) {
                // 미획득 = 채도 0 + 반투명, saveLayer로 한 번에 합성
                val dimPaint = Paint().apply {
                    // Saturation 0 turns every colour in the layer to grey.
                    colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })
                    alpha = 0.5f
                }
                // The bounds are in the already-scaled 48-unit space. Everything drawn until
                // restore is composited once with dimPaint, so overlapping shapes do not show
                // through each other at half alpha. Each saveLayer needs its restore.
                drawContext.canvas.saveLayer(Rect(0f, 0f, 48f, 48f), dimPaint)
                drawBadge(name, t)
                drawContext.canvas.restore()
            } else {
                drawBadge(name, t)
            }
        }
    }
}

/** 중심 (cx,cy)에서 반경 r, 각도 deg(도) 위치의 점. */
private fun pt(cx: Float, cy: Float, r: Float, deg: Float): Offset {
    // Converts degrees to radians. Because y grows downward, 0° points right and 90° points down.
    // Example: pt(24, 24, 10, -90) = (24, 14).
    val rad = deg * PI.toFloat() / 180f
    return Offset(cx + r * cos(rad.toDouble()).toFloat(), cy + r * sin(rad.toDouble()).toFloat())
}
/**
 * Formats the point as "x y" for insertion into SVG path text.
 */
private fun on(cx: Float, cy: Float, r: Float, deg: Float): String { val p = pt(cx, cy, r, deg); return "${roundToHundredths(p.x)} ${roundToHundredths(p.y)}" }
/**
 * Example: 23.456 becomes 2345.6, rounds to 2346, then divides back to 23.46.
 */
private fun roundToHundredths(v: Float): Float = Math.round(v * 100f) / 100f
/**
 * Builds a move plus an elliptical arc, drawn clockwise on screen (sweep flag 1). The large-arc
 * flag is set only when the span exceeds 180°. Example: arc(21.6, -30, 120) spans 150°, so the
 * flag is 0.
 */
private fun arc(r: Float, a0: Float, a1: Float, cx: Float = 24f, cy: Float = 24f): String =
    "M${on(cx, cy, r, a0)}A$r $r 0 ${if (a1 - a0 > 180f) 1 else 0} 1 ${on(cx, cy, r, a1)}"
/** points개 꼭짓점 별의 바깥/안쪽 꼭짓점을 번갈아 담은 목록. */
private fun star(cx: Float, cy: Float, outer: Float, inner: Float, points: Int = 5, rot: Float = -90f): List<Offset> =
    (0 until points * 2).map { i -> pt(cx, cy, if (i % 2 == 0) outer else inner, i * 180f / points + rot) }

/**
 * The string is parsed again on every call, so each fill or stroke re-parses its path on every
 * draw.
 */
private fun path(s: String) = PathParser().parsePathString(s).toPath()
private fun DrawScope.fill(d: String, color: Color) = drawPath(path(d), color)
private fun DrawScope.stroke(d: String, color: Color, width: Float, cap: StrokeCap = StrokeCap.Round) =
    drawPath(path(d), color, style = Stroke(width, cap = cap, join = StrokeJoin.Round))
/**
 * The stroke is centred on r, so it reaches width/2 inside and outside the circle.
 */
private fun DrawScope.ring(cx: Float, cy: Float, r: Float, color: Color, width: Float) =
    drawCircle(color, r, Offset(cx, cy), style = Stroke(width))
private fun DrawScope.disc(cx: Float, cy: Float, r: Float, color: Color) = drawCircle(color, r, Offset(cx, cy))
private fun DrawScope.ellipse(cx: Float, cy: Float, rx: Float, ry: Float, color: Color) =
    drawOval(color, topLeft = Offset(cx - rx, cy - ry), size = Size(rx * 2, ry * 2))
/**
 * Joins the points in order and closes the shape. When strokeWidth is positive, the same colour is
 * stroked over the fill, which grows the shape by half the width and rounds its corners.
 */
private fun DrawScope.poly(points: List<Offset>, color: Color, strokeWidth: Float = 0f) {
    val p = Path().apply { points.forEachIndexed { i, o -> if (i == 0) moveTo(o.x, o.y) else lineTo(o.x, o.y) }; close() }
    drawPath(p, color)
    if (strokeWidth > 0f) drawPath(p, color, style = Stroke(strokeWidth, join = StrokeJoin.Round))
}
private fun DrawScope.badgeStar(cx: Float, cy: Float, outer: Float, inner: Float, color: Color, points: Int = 5, rot: Float = -90f, strokeWidth: Float = 0f) =
    poly(star(cx, cy, outer, inner, points, rot), color, strokeWidth)
private fun DrawScope.rrect(x: Float, y: Float, w: Float, h: Float, r: Float, color: Color) =
    drawRoundRect(color, Offset(x, y), Size(w, h), CornerRadius(r, r))

/**
 * The drawing order matters: ribbons go down first so the rim covers their tops, and the disc
 * (radius 16.4) sits inside the 21.6 rim.
 */
private fun DrawScope.drawBadge(name: String, t: Int) {
    // 3등급 이상은 메달 뒤 리본
    if (t >= 3) {
        // Tier 4 uses a pink and violet pair, and tier 3 a pair of reds. wing colours the left
        // ribbon and wtip the right one.
        val wing = if (t == 4) 0xFFFF6B9A else 0xFFE2574C; val wtip = if (t == 4) 0xFF7D6BFF else 0xFFB83C33
        fill("M15.6 36.8L12.4 46.4L16.6 44.6L19 48L22 39.4Z", Color(wing))
        fill("M32.4 36.8L35.6 46.4L31.4 44.6L29 48L26 39.4Z", Color(wtip))
    }
    // 테두리 = 등급 색 (4등급은 무지개)
    drawRim(t)
    // The default colour applies only to names with no DISC entry, which here means "fallback".
    val ink = Color(DISC[name] ?: 0xFFFFF6D8)
    disc(24f, 24f, 16.4f, ink)
    // 글리프는 중심 (24,24) 기준 0.82배 축소해 메달 안에 그림
    withTransform({ translate(24f, 24f); scale(0.82f, 0.82f, Offset.Zero); translate(-24f, -24f) }) {
        // Each glyph draws in 48-unit coordinates about (24, 24). The surrounding transform
        // shrinks it to fit inside the disc.
        when (name) {
            "clover" -> clover()
            "rings" -> rings()
            "sun" -> sun()
            "harmony" -> harmony()
            "cake" -> cake()
            "moon" -> moon()
            "sparkle" -> sparkle()
            "firework" -> firework()
            "chaos" -> chaos()
            "weekend" -> weekend()
            "gems" -> gems()
            "balloons" -> balloons()
            "hearts" -> hearts()
            "house" -> house()
            "rainbow" -> rainbow()
            "horn" -> horn()
            "sunmoon" -> sunMoon()
            "unknown" -> unknown()
            else -> fallback()
        }
    }
}

/** 등급 테두리 — 반경 21.6 메달 위에 강조 호, 안쪽 링, 하이라이트 호. */
private fun DrawScope.drawRim(t: Int) {
    // Tier 4 replaces the metal rim with a white medal and a rainbow ring.
    if (t == 4) {
        val cx = 24f; val cy = 24f
        // 흰 메달 위 무지개 호 6개(60°씩, 이음새는 0.6° 겹침)
        disc(cx, cy, 21.6f, WHITE)
        // Arc i runs from -90 + 60i to -30 + 60i + 0.6 degrees; for example, i = 0 runs from -90
        // to -29.4. Butt caps leave no rounded ends, and the 0.6° overlap hides the seams. The 4.6
        // width centred on radius 19.4 covers radii 17.1 to 21.7.
        RAINBOW.forEachIndexed { i, c -> stroke(arc(19.4f, -90f + i * 60f, -90f + (i + 1) * 60f + 0.6f), c, 4.6f, StrokeCap.Butt) }
        // 하이라이트 호
        stroke(arc(21.4f, 192f, 262f), GLINT, 1.3f)
        // Returning early skips the metal colours below.
        return
    }
    // The colours are base, accent and highlight. Tier 3 falls to the else branch, since tier 4
    // has already returned.
    val (base, accent, hi) = when (t) {
        1 -> Triple(0xFFD39256, 0xFFB06D37, 0xFFEFBB86)
        2 -> Triple(0xFFBCC7D6, 0xFF8E9BB0, 0xFFE6ECF4)
        else -> Triple(0xFFFFCB3D, 0xFFEF9F1A, 0xFFFFE58C)
    }
    disc(24f, 24f, 21.6f, Color(base))
    // 오른쪽 아래 강조 호 (-30°~120°)
    stroke(arc(21.6f, -30f, 120f), Color(accent), 3.2f, StrokeCap.Butt)
    // A faint inner line at 55% alpha that separates the rim from the disc.
    ring(24f, 24f, 17.6f, Color(accent).copy(alpha = 0.55f), 1.0f)
    // 하이라이트 호
    stroke(arc(19.6f, 196f, 252f), Color(hi), 1.5f)
}

// ═══ 아이콘별 글리프 (48viewBox 좌표)

/** 네잎클로버 — 잎 4장을 90°씩 돌려 그림. */
private fun DrawScope.clover() {
    // The stem is drawn first so the leaves cover where it starts.
    stroke("M24.5 23.5C25.4 27.6 27.4 30.8 30.2 33.2", GREEN_LO, 2.2f)
    // Four copies of one leaf are rotated about the glyph centre (24, 22.5). Leaves at 0° and 180°
    // use GREEN, and those at 90° and 270° use GREEN_LO.
    listOf(0f, 90f, 180f, 270f).forEach { a ->
        withTransform({ rotate(a, Offset(24f, 22.5f)) }) {
            fill(
                "M24 22.5C21.2 20.6 18.6 18.4 18.6 15.9A2.85 2.85 0 0 1 24 14.7A2.85 2.85 0 0 1 29.4 15.9C29.4 18.4 26.8 20.6 24 22.5Z",
                if (a % 180f == 0f) GREEN else GREEN_LO
            )
        }
    }
    disc(24f, 22.5f, 1.6f, Color(0xFFFFE36B))
    stroke("M20.2 15.6a1.7 1.7 0 0 1 2.1-.6", GLINT, 1.2f)
}

/** 겹친 육각 별 두 개 + 가운데 흰 별. */
private fun DrawScope.harmony() {
    // Six points give 12 vertices 30° apart, alternating between radius 11.5 and 6.4. The 1.4
    // stroke rounds the tips.
    poly(star(24f, 24f, 11.5f, 6.4f, 6), PURPLE, 1.4f)
    poly(star(24f, 24f, 11.5f, 6.4f, 6, 30f), PURPLE_LO.copy(alpha = 0.35f))
    // Uses the default of five points, starting at -90°, so one tip points straight up.
    poly(star(24f, 24f, 5.6f, 2.6f), WHITE.copy(alpha = 0.92f))
    disc(17.5f, 17f, 1.3f, SHINE)
}

/** 겹친 두 고리 — 왼쪽 고리 일부를 다시 그려 서로 걸친 모양. */
private fun DrawScope.rings() {
    ring(20f, 24f, 6.6f, PINK, 3.6f)
    ring(28f, 24f, 6.6f, BLUE, 3.6f)
    // Redrawing part of the pink ring over the blue one makes the two rings look linked.
    stroke(arc(6.6f, -60f, 10f, 20f, 24f), PINK, 3.6f)
    stroke(arc(6.6f, 200f, 235f, 20f, 24f), WHITE.copy(alpha = 0.6f), 1.2f)
}

/** 기울인 초승달 + 별 두 개 + 점. */
private fun DrawScope.moon() {
    val moonFill = Color(0xFFFFE27A)
    // The outer half-circle arc and the inner half-ellipse arc (rx 6) share their endpoints,
    // leaving a crescent. That crescent is then tilted -28° about the centre.
    withTransform({ rotate(-28f, Offset(24f, 24f)) }) {
        fill("M24 13.2A10.8 10.8 0 0 0 24 34.8A6 10.8 0 0 1 24 13.2Z", moonFill)
        // Stroking in the fill colour thickens the crescent's edges.
        stroke("M24 13.2A10.8 10.8 0 0 0 24 34.8A6 10.8 0 0 1 24 13.2Z", moonFill, 1.2f)
    }
    badgeStar(31.2f, 17.6f, 2.8f, 1.2f, WHITE)
    badgeStar(30.0f, 29.5f, 1.8f, 0.8f, Color(0xFFC8D2FF))
    disc(35.0f, 24.0f, 0.9f, Color(0xFFC8D2FF))
}
private fun DrawScope.sun() {
    // Eight rays at 45° steps run from radius 9.4 to 13, which leaves a gap outside the 7.4 disc.
    for (i in 0 until 8) {
        val a = (i * 45f)
        stroke("M${on(24f, 24f, 9.4f, a)}L${on(24f, 24f, 13f, a)}", YELLOW_LO, 2.6f)
    }
    disc(24f, 24f, 7.4f, YELLOW)
    // 오른쪽 아래 음영 호
    stroke("M24 31.4a7.4 7.4 0 0 0 7.4-7.4", YELLOW_LO, 2.4f, StrokeCap.Butt)
    stroke(arc(5.2f, 200f, 250f), GLINT, 1.4f)
}
private fun DrawScope.balloon(cx: Float, cy: Float, fill: Color, grip: Color) {
    // The string starts at the ellipse bottom (cy + 5.2, equal to ry) and ends at (24, 35), so all
    // strings meet at one knot.
    stroke("M${cx} ${cy + 5.2f}C${cx - 0.6f} ${cy + 8f} ${cx + 1.4f} ${cy + 9.6f} 24 35", Color(0xFF8A8FA3), 0.9f, StrokeCap.Butt)
    ellipse(cx, cy, 4.4f, 5.2f, fill)
    // A shade arc along the balloon's lower right edge.
    stroke("M${cx + 4.1f} ${cy + 1.6f}A4.4 5.2 0 0 1 ${cx - 1.4f} ${cy + 5}", grip, 1.6f, StrokeCap.Butt)
    stroke("M${cx - 2.6f} ${cy - 2f}a2.2 2.6 0 0 1 1.6-2", GLINT, 1.1f)
}
/** 풍선 세 개 (좌·우 파랑, 가운데 노랑) — 끈은 모두 (24,35)로 모임. */
private fun DrawScope.balloons() {
    balloon(18.2f, 21.5f, BLUE, BLUE_LO)
    balloon(29.8f, 21.5f, BLUE, BLUE_LO)
    // The centre balloon is drawn last so it sits in front of the side ones.
    balloon(24.0f, 17.4f, YELLOW, YELLOW_LO)
}
private fun DrawScope.weekend() {
    rrect(14f, 15.5f, 20f, 18f, 3.4f, WHITE)
    // The header band's top corners use the same 3.4 radius as the calendar body below it.
    fill("M14 22v-3.1a3.4 3.4 0 0 1 3.4-3.4h13.2a3.4 3.4 0 0 1 3.4 3.4V22Z", BLUE)
    // Two binder tabs stick up above the header.
    rrect(18f, 12.8f, 2.4f, 5.4f, 1.2f, BLUE_LO); rrect(27.6f, 12.8f, 2.4f, 5.4f, 1.2f, BLUE_LO)
    // 달력 위 하트
    fill("M24 31.2c-2.6-1.7-4.6-3.4-4.6-5.3a2.3 2.3 0 0 1 4.6-.8a2.3 2.3 0 0 1 4.6.8c0 1.9-2 3.6-4.6 5.3Z", PINK)
}
/** 마름모 보석 하나 — 오른쪽 절반 음영, 왼쪽 위 반짝임. */
private fun DrawScope.gem(cx: Float, cy: Float, r: Float) {
    // The diamond's half-width is 0.72 × r; for example, r = 6.2 gives 4.464.
    val s = "M$cx ${cy - r}L${cx + r * 0.72f} $cy" + "L$cx ${cy + r}L${cx - r * 0.72f} $cy" + "Z"
    fill(s, BLUE); stroke(s, BLUE, 1.0f, StrokeCap.Butt)
    // This right-hand triangle (top, right, bottom) is the shaded half.
    fill("M$cx ${cy - r}L${cx + r * 0.72f} $cy" + "L$cx ${cy + r}Z", BLUE_LO)
    stroke("M${cx - 0.34f * r} ${cy - 0.4f * r}L${cx - 0.1f * r} ${cy - r * 0.72f}", GLINT, 1.1f)
}
private fun DrawScope.gems() {
    // The larger gem sits on top, with two smaller ones below it.
    gem(24f, 18.6f, 6.2f); gem(18.4f, 28.6f, 5.0f); gem(29.6f, 28.6f, 5.0f)
}
private fun DrawScope.cake() {
    rrect(23.0f, 11.6f, 2.0f, 5.4f, 1.0f, BLUE)   // 초
    fill("M24 8.6c1.4 1.4 1.8 2.6.9 3.4a1.3 1.3 0 0 1-1.8 0c-.9-.8-.5-2 .9-3.4Z", Color(0xFFFF9F3A)) // 불꽃
    rrect(17.2f, 17f, 13.6f, 7.2f, 2.4f, PINK)
    rrect(13.6f, 23.2f, 20.8f, 10f, 2.8f, Color(0xFFFFD9A8))
    // 크림 물결
    stroke("M13.6 26.6c2.6 1.6 4.4 1.6 6.9 0s4.4-1.6 6.9 0 4.4 1.6 7 0", PINK_LO, 2.0f)
    stroke("M19.4 19.6h4", GLINT, 1.3f)
}
/** 파티 고깔 + 별 + 작은 점 두 개. */
private fun DrawScope.horn() {
    // The cone is stroked in its own fill colour so its corners grow slightly.
    fill("M15.6 34.2L31.4 13.2L22.4 36.4Z", Color(0xFFF6D8FF))
    stroke("M15.6 34.2L31.4 13.2L22.4 36.4Z", Color(0xFFF6D8FF), 1.6f, StrokeCap.Butt)
    // 줄무늬 4개
    stroke("M17.6 31.8l5.3 1.9M20.6 27.6l5.4 1.9M23.6 23.4l5 1.8M26.4 19.4l3.6 1.3", PURPLE, 1.5f)
    badgeStar(33.2f, 12.6f, 4.4f, 1.9f, YELLOW)
    disc(13.6f, 18f, 1.2f, PURPLE); disc(35f, 27f, 1f, PURPLE)
}
private fun DrawScope.house() {
    fill("M14.2 23.4L24 14.6L33.8 23.4V33a1.8 1.8 0 0 1-1.8 1.8H16a1.8 1.8 0 0 1-1.8-1.8Z", Color(0xFFFFD9A8))
    stroke("M14.2 23.4L24 14.6L33.8 23.4V33a1.8 1.8 0 0 1-1.8 1.8H16a1.8 1.8 0 0 1-1.8-1.8Z", Color(0xFFFFD9A8), 1.0f, StrokeCap.Butt)
    // The roof line is wider than the walls and overhangs them on both sides.
    stroke("M11.8 24.2L24 13.2L36.2 24.2", Color(0xFFE8743B), 3.2f)
    // 문
    rrect(21.2f, 27.4f, 5.6f, 7.4f, 1.2f, Color(0xFFB0743F))
    fill("M29.6 26.4c-1.1-.8-2-1.5-2-2.3a1 1 0 0 1 2-.4a1 1 0 0 1 2 .4c0 .8-.9 1.5-2 2.3Z", PINK)
}
private fun DrawScope.firework() {
    // There are 12 rays and 4 colours, so the colours repeat every four rays (i % 4).
    val cols = listOf(0xFFFF6B8B, 0xFFFFD43B, 0xFF6BD0FF, 0xFF9EF08A)
    for (i in 0 until 12) {
        val a = i * 30f; val c = Color(cols[i % cols.size])
        stroke("M${on(24f, 24f, 4f, a)}L${on(24f, 24f, 10.2f, a)}", c, 1.9f)
        // Each dot sits at radius 12.6, just beyond its ray's end at 10.2.
        val st = pt(24f, 24f, 12.6f, a); disc(st.x, st.y, 1.15f, c)
    }
    disc(24f, 24f, 2.2f, WHITE)
}
private fun DrawScope.chaos() {
    // 흔들리며 퍼지는 나선 (열린 선)
    val pts = List(40) { i -> val t = i / 39f; pt(23f + sin(t * 9f).toFloat() * 0.8f, 24f, 1f + 10f * t, -90f + 600f * t) }
    // The path is never closed, so the spiral stays an open line.
    val p = Path(); pts.forEachIndexed { i, o -> if (i == 0) p.moveTo(o.x, o.y) else p.lineTo(o.x, o.y) }
    drawPath(p, Color(0xFF8A5A2B), style = Stroke(2.2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    // 기울인 주사위
    withTransform({ rotate(18f, Offset(32f, 13.7f)) }) {
        rrect(29.6f, 11.2f, 5f, 5f, 1f, WHITE)
        drawRoundRect(Color(0xFFD5C7B1), Offset(29.6f, 11.2f), Size(5f, 5f), CornerRadius(1f, 1f), style = Stroke(0.8f))
    }
    badgeStar(14.2f, 32.6f, 3.0f, 1.3f, YELLOW)
}
/** 네 꼭짓점 반짝이 모양 (이차 베지어). */
private fun sparklePath(cx: Float, cy: Float, osr: Float): String {
    // The control points sit at 0.18 of the radius, near the centre, which pulls each side inward
    // into a concave point.
    val c = osr * 0.18f
    return "M$cx ${cy - osr}Q${cx + c} ${cy - c} ${cx + osr} ${cy}Q${cx + c} ${cy + c} $cx ${cy + osr}Q${cx - c} ${cy + c} ${cx - osr} ${cy}Q${cx - c} ${cy - c} $cx ${cy - osr}Z"
}
private fun DrawScope.sparkle() {
    fill(sparklePath(21.6f, 25.4f, 10.4f), YELLOW)
    // An offset copy at 35% alpha is drawn on top and darkens the lower right side.
    withTransform({ translate(1.2f, 1.2f) }) { fill(sparklePath(21.6f, 25.4f, 10.4f), YELLOW_LO.copy(alpha = 0.35f)) }
    fill(sparklePath(31.6f, 15.6f, 4.6f), PINK)  // 핑크 small part
    disc(33.4f, 29.6f, 1.4f, PINK); disc(18.6f, 22.0f, 1.3f, SHINE)
}
private fun DrawScope.hearts() {
    // 원점 기준 하트 경로를 옮기고 돌려 두 번 그림
    val heart = "M0 6.2C-3.9 3.6-7 1-7-2.2A3.6 3.6 0 0 1 0-3.6A3.6 3.6 0 0 1 7-2.2C7 1 3.9 3.6 0 6.2Z"
    // The transforms apply innermost first: the path is scaled by 1.18, then rotated, then moved
    // to (19.4, 23.4).
    withTransform({ translate(19.4f, 23.4f); rotate(-14f, Offset(0f, 0f)); scale(1.18f, 1.18f, Offset(0f, 0f)) }) {
        fill(heart, PINK)
    }
    withTransform({ translate(28.6f, 26.6f); rotate(12f, Offset(0f, 0f)); scale(1.18f, 1.18f, Offset(0f, 0f)) }) {
        // The translucent overlay darkens the purple heart.
        fill(heart, PURPLE); fill(heart, PURPLE_LO.copy(alpha = 0.3f))
    }
    disc(15.8f, 20.4f, 1.2f, SHINE)
}
private fun DrawScope.rainbow() {
    // 중심 (24,31) 반원 6겹
    RAINBOW.forEachIndexed { i, c ->
        stroke(arc(13f - i * 1.9f, 180f, 360f, 24f, 31f), c, 2.0f)
    }
    // 구름
    disc(13.6f, 31.4f, 3.4f, WHITE); disc(17.6f, 30.2f, 4f, WHITE); disc(21.2f, 32f, 2.8f, WHITE)
}
private fun DrawScope.sunMoon() {
    // Same ray pattern as sun(), but smaller and centred at (19, 19).
    for (i in 0 until 8) {
        val a = (i * 45f)
        stroke("M${on(19f, 19f, 6.6f, a)}L${on(19f, 19f, 8.8f, a)}", YELLOW, 1.8f)
    }
    disc(19f, 19f, 5.0f, YELLOW)
    withTransform({ rotate(-28f, Offset(29.5f, 29.5f)) }) {
        fill("M29.5 22.6A6.9 6.9 0 0 0 29.5 36.4A3.9 6.9 0 0 1 29.5 22.6Z", Color(0xFFC8D2FF))
        stroke("M29.5 22.6A6.9 6.9 0 0 0 29.5 36.4A3.9 6.9 0 0 1 29.5 22.6Z", Color(0xFFC8D2FF), 1.0f, StrokeCap.Butt)
    }
    badgeStar(35.4f, 23.4f, 1.8f, 0.8f, WHITE)
}
private fun DrawScope.unknown() {
    // '?' 글리프
    val dk = Color(0xFF8B92A8)
    // One stroke draws the hook of the question mark, and the disc below draws its dot.
    stroke("M19.4 20.2A4.8 4.8 0 1 1 26.6 24.4C25 25.3 24 26.2 24 28.2", dk, 3.4f)
    disc(24f, 33.4f, 2.1f, dk)
}
/** 등록되지 않은 키 — 노란 별. */
private fun DrawScope.fallback() {
    // The 1.6 stroke rounds and thickens the star's points.
    badgeStar(24f, 24.6f, 11f, 5f, YELLOW, strokeWidth = 1.6f)
    disc(20.2f, 21f, 1.2f, SHINE)
}
