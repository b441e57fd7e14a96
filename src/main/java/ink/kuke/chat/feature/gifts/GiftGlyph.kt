/*
 * Builds the gift icons as Compose ImageVectors by drawing SVG path strings into a 48-by-48
 * viewport. GiftGlyph shows the vector that giftVector returns. giftVector resolves the icon name,
 * with unknown names falling back to the box, and passes a Glyph around a new ImageVector.Builder
 * to that icon's drawing function. It then caches the built vector per resolved name. The geometry
 * helpers in the middle turn circles, ellipses, rectangles, point lists, stars and arcs into
 * path-data text, rounding every coordinate to two decimals.
 */
package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * Names that have their own drawing; giftVector treats any other string, including a different
 * letter case, as "box". Each entry needs a matching branch in giftVector's when, or it too would
 * be drawn as the box.
 */
val GiftIconNames = listOf(
    "flower", "lollipop", "cake", "trophy", "rocket", "castle",
    "star", "heart", "balloon", "crown", "cat", "icecream",
)

/**
 * Keyed by the resolved key, not the caller's string, so every unknown name shares the single
 * "box" entry; entries are never removed and there can be at most thirteen.
 */
private val cache = HashMap<String, ImageVector>()

/**
 * The cached vector is shown in a square of the given size; with a null contentDescription the
 * image is treated as decorative by accessibility services.
 */
@Composable
fun GiftGlyph(icon: String, size: Dp, modifier: Modifier = Modifier) {
    Image(
        imageVector = giftVector(icon),
        contentDescription = null,
        modifier = modifier.size(size),
    )
}

/**
 * getOrPut runs the lambda only when the key is absent, so each drawing function runs once per key
 * and later calls return the same ImageVector instance.
 */
fun giftVector(icon: String): ImageVector {
    val key = if (icon in GiftIconNames) icon else "box"
    return cache.getOrPut(key) {
        // The 48dp default size matches the 48-unit viewport, so one path unit is one dp at
        // default size; all coordinates below are in this space.
        val glyph = Glyph(
            ImageVector.Builder(
                name = "gift-$key",
                defaultWidth = 48.dp,
                defaultHeight = 48.dp,
                viewportWidth = 48f,
                viewportHeight = 48f,
            )
        )
        when (key) {
            "flower" -> flower(glyph)
            "lollipop" -> lollipop(glyph)
            "cake" -> cake(glyph)
            "trophy" -> trophy(glyph)
            "rocket" -> rocket(glyph)
            "castle" -> castle(glyph)
            "star" -> star(glyph)
            "heart" -> heart(glyph)
            "balloon" -> balloon(glyph)
            "crown" -> crown(glyph)
            "cat" -> cat(glyph)
            "icecream" -> icecream(glyph)
            else -> box(glyph)
        }
        glyph.b.build()
    }
}

/**
 * Each _HI and _LO color pairs with its base color; in the drawings below the _LO tone fills the
 * shadeArc crescents and the shaded right-hand sides.
 */
private val GOLD = Color(0xFFFFCB3D)
private val GOLD_HI = Color(0xFFFFE487)
private val GOLD_LO = Color(0xFFF0A11C)
private val RED = Color(0xFFFF5470)
private val RED_LO = Color(0xFFE2315C)
private val PINK = Color(0xFFFF8FB3)
private val PINK_LO = Color(0xFFEF6292)
private val BLUE = Color(0xFF45B7FF)
private val BLUE_LO = Color(0xFF2590E6)
private val GREEN = Color(0xFF5CCB7F)
private val GREEN_LO = Color(0xFF3FAE6A)
internal val WHITE = Color(0xFFFFFFFF)

// ---- vector geometry ----

private val numberPattern = Regex("-?\\d*\\.?\\d+(?:e-?\\d+)?")

/**
 * Produces ten vertices 36° apart starting at -90°, which points straight up because y grows
 * downward; even indices use outer and odd ones inner. For starPoints(24.0, 16.0, 4.6, 2.0), i=0
 * gives "24.0 11.4" and i=1 at -54° gives 24+2·0.588 = 25.18 and 16-2·0.809 = 14.38.
 */
private fun starPoints(cx: Double, cy: Double, outer: Double, inner: Double): String =
    (0 until 10).joinToString(" ") { i ->
        val radius = if (i % 2 == 0) outer else inner
        pointOnCircle(cx, cy, radius, -90.0 + i * 36.0)
    }

internal fun circlePath(cx: Double, cy: Double, r: Double): String =
    ellipsePath(cx, cy, r, r)

/**
 * An SVG arc whose start and end coincide draws nothing, so the outline is two half arcs, leftmost
 * point to rightmost and back, each with large-arc 1 and sweep 0. For example, circlePath(24.0,
 * 17.5, 5.6) gives "M18.4 17.5A5.6 5.6 0 1 0 29.6 17.5A5.6 5.6 0 1 0 18.4 17.5Z".
 */
internal fun ellipsePath(cx: Double, cy: Double, rx: Double, ry: Double): String =
    "M${formatCoord(cx - rx)} ${formatCoord(cy)}" +
        "A${formatCoord(rx)} ${formatCoord(ry)} 0 1 0 ${formatCoord(cx + rx)} ${formatCoord(cy)}" +
        "A${formatCoord(rx)} ${formatCoord(ry)} 0 1 0 ${formatCoord(cx - rx)} ${formatCoord(cy)}Z"

/**
 * With rx of zero or less the outline is four straight edges. Otherwise each corner is a quarter
 * arc with sweep 1, starting on the top edge just right of the top-left corner. The straight runs
 * are w-2·rx and h-2·rx long, so rx is expected to be at most half of w and h. For rectPath(21.9,
 * 29.0, 4.2, 17.2, 2.1), the top edge runs from 24.0 to 24.0, making both ends semicircles.
 */
internal fun rectPath(x: Double, y: Double, w: Double, h: Double, rx: Double): String {
    if (rx <= 0.0) return "M${formatCoord(x)} ${formatCoord(y)}H${formatCoord(x + w)}" +
        "V${formatCoord(y + h)}H${formatCoord(x)}Z"

    val r = formatCoord(rx)
    return "M${formatCoord(x + rx)} ${formatCoord(y)}H${formatCoord(x + w - rx)}A$r $r 0 0 1 ${formatCoord(x + w)} ${formatCoord(y + rx)}" +
        "V${formatCoord(y + h - rx)}A$r $r 0 0 1 ${formatCoord(x + w - rx)} ${formatCoord(y + h)}" +
        "H${formatCoord(x + rx)}A$r $r 0 0 1 ${formatCoord(x)} ${formatCoord(y + h - rx)}" +
        "V${formatCoord(y + rx)}A$r $r 0 0 1 ${formatCoord(x + rx)} ${formatCoord(y)}Z"
}

// Turns an SVG "points" list into a closed path.
internal fun polygonPath(points: String): String {
    // numberPattern picks out signed decimals with an optional exponent, so numbers may be
    // separated by spaces, commas or nothing; the matched text is copied as it is, not rounded.
    val numbers = numberPattern.findAll(points).map { match -> match.value }.toList()
    return buildString {
        // Integer division pairs the numbers into x,y, so an odd trailing number is dropped and an
        // empty list yields just "Z". For example, "24 25 3 4 5 6" becomes "M24 25L3 4L5 6Z".
        for (index in 0 until numbers.size / 2) {
            append(if (index == 0) "M" else "L")
            append(numbers[index * 2]).append(' ').append(numbers[index * 2 + 1])
        }
        append('Z')
    }
}

/**
 * Scales by 100, rounds to the nearest whole number and scales back. For example, 24 +
 * cos(198°)·8.2 = 16.2013 becomes 16.2.
 */
private fun roundTwoDecimals(value: Double): Double = (value * 100).roundToLong() / 100.0

/**
 * Double.toString keeps ".0" on whole numbers, so 24.0 prints as "24.0", and only zero is written
 * as "0". Rounding first also turns tiny trigonometric residues, such as cos(-90°)·r, into exact
 * values.
 */
private fun formatCoord(value: Double): String {
    val rounded = roundTwoDecimals(value)
    return if (rounded == 0.0) "0" else rounded.toString()
}

/**
 * Angles are in degrees and turn clockwise on screen because y grows downward: 0° points right,
 * 90° down and -90° up.
 */
private fun pointOnCircle(cx: Double, cy: Double, radius: Double, degrees: Double): String {
    val rad = Math.toRadians(degrees)
    return "${formatCoord(cx + radius * cos(rad))} ${formatCoord(cy + radius * sin(rad))}"
}

// Crescent-shaped shadow along the circle edge between the two angles.
private fun shadeArc(cx: Double, cy: Double, radius: Double, from: Double = -38.0, to: Double = 128.0): String {
    // Runs from p0 to p1 along the circle's own edge with sweep 1, then returns to p0 on an arc of
    // radius 1.32·radius with sweep 0. That flatter return curve closes a crescent. Both arcs use
    // large-arc 0, so from and to must be under 180° apart; every call here is, the widest being
    // -30° to 128°. For radius 5.6 the bulge 7.392 prints as "7.39".
    val p0 = pointOnCircle(cx, cy, radius, from)
    val p1 = pointOnCircle(cx, cy, radius, to)
    val bulge = radius * 1.32
    val r1 = formatCoord(radius)
    return "M${p0}A$r1 $r1 0 0 1 ${p1}A${formatCoord(bulge)} ${formatCoord(bulge)} 0 0 0 ${p0}Z"
}

// Open arc used as a highlight stroke.
private fun glintArc(cx: Double, cy: Double, radius: Double, from: Double = 196.0, to: Double = 250.0): String {
    // Only the edge arc is drawn, by default from 196° to 250° on the upper left, and with no Z it
    // stays open for stroking.
    val p0 = pointOnCircle(cx, cy, radius, from)
    val p1 = pointOnCircle(cx, cy, radius, to)
    val r1 = formatCoord(radius)
    return "M${p0}A$r1 $r1 0 0 1 $p1"
}

/**
 * ORs in a full alpha byte so six-digit RGB literals become opaque; for example, hex(0xE9CFA6) is
 * Color(0xFFE9CFA6).
 */
private fun hex(v: Long): Color = Color(v or 0xFF000000L)

// ---- icons ----

private fun flower(b: Glyph) {
    b.line("M24 29C23 35 23.4 40.5 24.6 45.4", GREEN_LO, 3f)
    // The darker copy repeats the leaf's lower curve but takes a higher upper curve, covering only
    // the leaf's lower part.
    b.fill("M24.2 39.4C27 33.6 32.4 32 37.2 33.2C35.6 38.8 30 41.8 24.2 39.4Z", GREEN)
    b.fill("M24.2 39.4C29 38.8 33.6 36.8 37.2 33.2C35.6 38.8 30 41.8 24.2 39.4Z", GREEN_LO)
    // Five petals are spaced 72° apart on a radius-8.2 ring around (24, 17.5). The first number of
    // each entry is the petal's angle, and three-number entries also give the from and to angles
    // of that petal's shadeArc.
    val petals = listOf(
        listOf(-90.0),
        listOf(198.0),
        listOf(-18.0, -38.0, 92.0),
        listOf(126.0, 44.0, 128.0),
        listOf(54.0, -30.0, 128.0),
    )
    // All shades are joined into one path and filled in a single call after every petal circle has
    // been added.
    val shades = StringBuilder()
    for (p in petals) {
        val ang = Math.toRadians(p[0])
        // Rounding keeps the centres equal to the literal glint centres below. The 198° petal
        // lands at (16.2, 14.97) and the -90° petal at (24.0, 9.3), the two petals without a
        // shade.
        val cx = roundTwoDecimals(24 + cos(ang) * 8.2)
        val cy = roundTwoDecimals(17.5 + sin(ang) * 8.2)
        b.circle(cx, cy, 7.4, PINK)
        if (p.size == 3) shades.append(shadeArc(cx, cy, 7.4, p[1], p[2]))
    }
    b.fill(shades.toString(), PINK_LO)
    b.glint(glintArc(16.2, 14.97, 4.6), 1.8f)
    b.glint(glintArc(24.0, 9.3, 4.6), 1.8f)
    b.circle(24.0, 17.5, 5.6, GOLD)
    b.fill(shadeArc(24.0, 17.5, 5.6), GOLD_LO)
    b.circle(22.2, 15.7, 1.5, WHITE, 0.6f)
}

private fun lollipop(b: Glyph) {
    b.rect(21.9, 29.0, 4.2, 17.2, 2.1, hex(0xE9CFA6))
    b.fill("M24.4 29h1.7v15.1a2.1 2.1 0 0 1-1.7 2.06Z", hex(0xCFAB7C))
    b.circle(24.0, 17.5, 14.6, hex(0xA97BFF))
    // Half arcs of radius 3, 6, 9 and 11.6 alternate sides while each ends further out, tracing a
    // spiral from the centre (24, 17.5).
    b.line("M24 17.5a3 3 0 0 1 6 0a6 6 0 0 1-12 0a9 9 0 0 1 18 0a11.6 11.6 0 0 1-23.2 0", hex(0xFFE0F5), 3f)
    b.fill(shadeArc(24.0, 17.5, 14.6), hex(0x4A1FB4), 0.30f)
    b.glint(glintArc(24.0, 17.5, 11.4, 200.0, 246.0), 2.2f)
}

private fun cake(b: Glyph) {
    b.ellipse(24.0, 41.6, 20.0, 4.0, hex(0xB5C3DE))
    b.ellipse(24.0, 40.7, 17.6, 2.5, hex(0xD3DCEF))
    b.fill("M8 24H40V37a4 4 0 0 1-4 4H12a4 4 0 0 1-4-4Z", hex(0xFFCF96))
    b.rect(8.0, 33.4, 32.0, 2.6, color = hex(0xFFF0DA))
    b.fill("M33 24H40V37a4 4 0 0 1-4 4H31.4C32.6 35.6 33 30 33 24Z", hex(0xB8641A), 0.3f)
    b.rect(22.0, 9.4, 4.0, 9.6, 1.4, BLUE)
    b.line("M22 13.6l4-2.2M22 17l4-2.2", WHITE, 1.2f, 0.75f, false)
    b.fill("M24 1.6C26.4 4.2 27.2 5.8 27.2 7.2A3.2 3.2 0 0 1 20.8 7.2C20.8 5.8 21.6 4.2 24 1.6Z", hex(0xFF9D2E))
    b.circle(24.0, 7.3, 1.5, hex(0xFFE680))
    b.circle(14.0, 16.6, 3.0, RED)
    b.circle(34.0, 16.6, 3.0, RED_LO)
    b.circle(13.0, 15.6, 0.9, WHITE, 0.6f)
    // Frosting drips along the bottom edge.
    b.fill(
        "M8 27V22a4 4 0 0 1 4-4H36a4 4 0 0 1 4 4V27" +
            listOf(4.6, 9.4, 4.6, 6.4, 10.4, 4.6).joinToString("") { "q-2.67 ${formatCoord(it)}-5.33 0" } +
            "Z",
        PINK,
    )
    // The frosting path above adds six "q" drips, each moving 5.33 left, about 32 units in all
    // from x 40 back to 8, with each list value as that drip's depth. This line repeats the first
    // drip, x 40 to 34.67 at depth 4.6, in the darker pink.
    b.fill("M34.67 18H36a4 4 0 0 1 4 4V27q-2.67 4.6-5.33 0Z", PINK_LO)
    b.glint("M12.6 21.6H21", 1.8f)
}

private fun trophy(b: Glyph) {
    b.line("M13 9.5H8.6a1.6 1.6 0 0 0-1.6 1.7C7.4 16.6 10 19.8 14.5 20.6M35 9.5h4.4a1.6 1.6 0 0 1 1.6 1.7C40.6 16.6 38 19.8 33.5 20.6", GOLD_LO, 3f)
    b.rect(21.0, 25.0, 6.0, 9.0, color = GOLD_LO)
    b.fill("M14 4.5H34a1.5 1.5 0 0 1 1.5 1.5V16a11.5 11.5 0 0 1-23 0V6A1.5 1.5 0 0 1 14 4.5Z", GOLD)
    b.fill("M29 4.5H34a1.5 1.5 0 0 1 1.5 1.5V16A11.5 11.5 0 0 1 24 27.5C28.6 23 29.6 14 29 4.5Z", GOLD_LO)
    b.rect(11.0, 3.6, 26.0, 3.6, 1.8, GOLD_HI)
    // The star on the cup face uses the starPoints ring centred at (24, 16).
    b.polygon(starPoints(24.0, 16.0, 4.6, 2.0), hex(0xFFF4C9), 1f)
    b.glint("M16.4 10.6V16a7.6 7.6 0 0 0 1.9 5", 2f)
    b.rect(15.0, 32.0, 18.0, 4.8, 2.0, GOLD)
    b.rect(11.5, 36.0, 25.0, 8.6, 2.4, hex(0xAD745C))
    b.fill("M30 36h4.1a2.4 2.4 0 0 1 2.4 2.4v3.8a2.4 2.4 0 0 1-2.4 2.4H30Z", hex(0x8C5846))
    b.rect(18.6, 38.7, 10.8, 3.2, 1.2, GOLD_HI)
}

private fun rocket(b: Glyph) {
    b.fill("M19.4 37.9h9.2C28.6 42 26.6 45 24 47.4C21.4 45 19.4 42 19.4 37.9Z", hex(0xFF9A2E))
    b.fill("M21.6 37.9h4.8C26.4 40.4 25.4 42.2 24 43.8C22.6 42.2 21.6 40.4 21.6 37.9Z", hex(0xFFE066))
    b.fillRound("M14.5 23.5C9.6 26.4 7.4 31.4 7.8 38.6L14.5 34.5Z", RED, 1.2f)
    b.fillRound("M33.5 23.5C38.4 26.4 40.6 31.4 40.2 38.6L33.5 34.5Z", RED_LO, 1.2f)
    b.fill("M17.5 34.4h13l-1.4 3.6h-10.2z", hex(0x7D89A8))
    b.fill("M24 2C31 8 33.5 16 33.5 25V34.5H14.5V25C14.5 16 17 8 24 2Z", hex(0xCDD8F3))
    // Ends at 13.78 and 31.88, the same coordinates as the nose-cone base below, so the body shade
    // and nose meet without a gap.
    b.fill("M28.6 13.78H31.88C33.02 17.27 33.5 21.04 33.5 25V34.5H28.6Z", hex(0xA5B5DE))
    b.fill("M24 2C27.92 5.36 30.43 9.35 31.88 13.78H16.12C17.57 9.35 20.08 5.36 24 2Z", RED)
    b.fill("M24 2C27.92 5.36 30.43 9.35 31.88 13.78H28.6C28 9.6 26.6 5.6 24 2Z", RED_LO)
    b.glint("M19.7 11C20.4 9.1 21.4 7.5 22.6 6.2", 1.6f)
    b.glint("M18.4 17.4V31", 2f, 0.8f)
    b.circle(24.0, 21.6, 5.1, hex(0xF3F6FF))
    b.circle(24.0, 21.6, 3.5, BLUE)
    b.fill(shadeArc(24.0, 21.6, 3.5), BLUE_LO)
    b.circle(22.8, 20.4, 1.0, WHITE, 0.6f)
    b.rect(22.6, 28.6, 2.8, 7.6, 1.4, RED_LO)
}

private fun castle(b: Glyph) {
    b.line("M24 7.4V2", hex(0x8A76D8), 1.3f)
    b.fillRound("M24.4 1.7L30 3.7L24.4 5.7Z", GOLD, 0.8f)
    b.rect(18.5, 16.0, 11.0, 20.0, color = hex(0xC9B8FF))
    b.rect(26.3, 16.0, 3.2, 20.0, color = hex(0xA892F0))
    b.rect(5.0, 24.6, 10.0, 20.0, 1.2, hex(0xC9B8FF))
    b.rect(12.0, 24.6, 3.0, 20.0, color = hex(0xA892F0))
    b.rect(33.0, 24.6, 10.0, 20.0, 1.2, hex(0xC9B8FF))
    b.fill("M40 24.6h1.8a1.2 1.2 0 0 1 1.2 1.2v17.6a1.2 1.2 0 0 1-1.2 1.2H40Z", hex(0xA892F0))
    b.fillRound("M24 7L31.5 17H16.5Z", PINK, 1.6f)
    b.fillRound("M24 7L31.5 17H27.2C26.8 13.4 25.7 10 24 7Z", PINK_LO, 1.6f)
    b.fillRound("M10 14.4L16.2 25.4H3.8Z", PINK, 1.6f)
    b.fillRound("M10 14.4L16.2 25.4H12.6C12.3 21.5 11.4 17.8 10 14.4Z", PINK_LO, 1.6f)
    b.fillRound("M38 14.4L44.2 25.4H31.8Z", PINK, 1.6f)
    b.fillRound("M38 14.4L44.2 25.4H40.6C40.3 21.5 39.4 17.8 38 14.4Z", PINK_LO, 1.6f)
    b.glint("M21.2 14.2L22.8 11.2M7.6 22.6L9 19.8M35.6 22.6L37 19.8", 1.4f)
    // Cuts three notches, 2.4 wide and 2.8 deep, into the wall's top at x 17.2, 22.8 and 28.4,
    // leaving 3.2-wide merlons between them.
    b.fill("M14 29.2h3.2v2.8h2.4v-2.8h3.2v2.8h2.4v-2.8h3.2v2.8h2.4v-2.8H34V44.6H14Z", hex(0xE0D5FF))
    b.fill("M30.8 29.2H34V44.6H30.8Z", hex(0xC9B8FF))
    b.fill("M20.4 44.6V39.4a3.6 3.6 0 0 1 7.2 0V44.6Z", hex(0x6F55CC))
    b.fill("M24 35.8a3.6 3.6 0 0 1 3.6 3.6V44.6H24Z", hex(0x5A41B4))
    b.rect(22.5, 20.6, 3.0, 5.0, 1.5, hex(0x6F55CC))
    b.rect(8.6, 29.6, 2.8, 4.6, 1.4, hex(0x6F55CC))
    b.rect(36.6, 29.6, 2.8, 4.6, 1.4, hex(0x6F55CC))
    b.rect(2.6, 43.4, 42.8, 3.0, 1.5, GREEN)
    b.fill("M30 43.4h13.9a1.5 1.5 0 0 1 0 3H30Z", GREEN_LO)
}

private fun star(b: Glyph) {
    b.polygon(starPoints(24.0, 25.0, 20.0, 9.2), GOLD, 3.6f)
    val outer = 20.0
    val inner = 9.2
    // Draws a highlight wedge from the centre through the outer 198°, inner 234° and outer -90°
    // vertices. These angles are -90° plus multiples of 36°, so they hit starPoints vertices
    // exactly.
    b.polygon("24 25 ${pointOnCircle(24.0, 25.0, outer, 198.0)} ${pointOnCircle(24.0, 25.0, inner, 234.0)} ${pointOnCircle(24.0, 25.0, outer, -90.0)}", GOLD_HI)
    // The shade wedge uses the vertices from -18° to 90°, the lower-right arms.
    b.polygon("24 25 ${pointOnCircle(24.0, 25.0, outer, -18.0)} ${pointOnCircle(24.0, 25.0, inner, 18.0)} ${pointOnCircle(24.0, 25.0, outer, 54.0)} ${pointOnCircle(24.0, 25.0, inner, 90.0)}", GOLD_LO)
    b.glint("M17.6 19.4L21.6 11.2", 2.2f, 0.8f)
}

private fun heart(b: Glyph) {
    b.fill("M24 43C10 33 4 25 4 16.5C4 10 9 5.5 14.5 5.5C18.5 5.5 22 7.6 24 11C26 7.6 29.5 5.5 33.5 5.5C39 5.5 44 10 44 16.5C44 25 38 33 24 43Z", RED)
    b.fill("M44 16.5C44 25 38 33 24 43C34.5 34 40 26 40 17.5C40 14 39 11 37 8.8C41.2 9.8 44 12.6 44 16.5Z", RED_LO)
    b.glint("M10.2 17C10.2 13.2 12.8 10.6 16 10.6", 2.8f)
    b.circle(11.4, 22.0, 1.5, WHITE, 0.6f)
}

private fun balloon(b: Glyph) {
    b.line("M24 38.4C20.6 40.8 27.4 43.4 24 46.8", hex(0x8FA3BD), 1.5f)
    b.fillRound("M24 33.6L27.2 38.6H20.8Z", BLUE_LO, 1.2f)
    // The circle and its shade are drawn at (0, 0), so the group's arguments alone set where they
    // sit and how they stretch.
    b.group(24f, 18.6f, scaleY = 1.16f) {
        circle(0.0, 0.0, 14.6, BLUE)
        fill(shadeArc(0.0, 0.0, 14.6), BLUE_LO)
    }
    // The highlight ellipse is turned about its own centre (17.6, 11.6).
    b.group(rotate = 28f, pivotX = 17.6f, pivotY = 11.6f) {
        ellipse(17.6, 11.6, 2.6, 4.6, WHITE, 0.6f)
    }
}

private fun crown(b: Glyph) {
    b.fillRound("M8 35L5 16L15.5 24L24 10L32.5 24L43 16L40 35Z", GOLD, 3f)
    b.fill("M8 35L5 16L15.5 24L13.6 35Z", GOLD_HI)
    b.fill("M32.5 24L43 16L40 35H31.4Z", GOLD_LO)
    b.circle(5.0, 14.4, 3.0, GOLD_HI)
    b.circle(24.0, 8.4, 3.2, GOLD_HI)
    b.circle(43.0, 14.4, 3.0, GOLD)
    b.fill(shadeArc(43.0, 14.4, 3.0), GOLD_LO)
    // The top jewel's crescent is GOLD over GOLD_HI, the right jewel's is GOLD_LO over GOLD, and
    // the left jewel has none.
    b.fill(shadeArc(24.0, 8.4, 3.2), GOLD)
    b.fillRound("M24 19.4l3.2 4.6l-3.2 4.6l-3.2-4.6Z", RED, 0.9f)
    b.fill("M24 19.4l3.2 4.6l-3.2 4.6Z", RED_LO)
    b.rect(6.2, 33.6, 35.6, 9.2, 3.0, GOLD_LO)
    b.rect(7.8, 34.8, 32.4, 2.0, 1.0, GOLD_HI)
    b.circle(24.0, 39.4, 2.3, RED)
    b.circle(14.0, 39.4, 1.9, BLUE)
    b.circle(34.0, 39.4, 1.9, BLUE)
}

private fun cat(b: Glyph) {
    b.fillRound("M8 23L8.6 7L21 14.4Z", hex(0xFFAB52), 3f)
    b.fillRound("M40 23L39.4 7L27 14.4Z", hex(0xF08A2C), 3f)
    b.fillRound("M11.2 18.4L11.6 11.2L17.2 14.6Z", PINK, 1f)
    b.fillRound("M36.8 18.4L36.4 11.2L30.8 14.6Z", PINK_LO, 1f)
    // The ears are added before the head, which is drawn at (0, 0) like the balloon body.
    b.group(24f, 28.6f, 1.2f) {
        circle(0.0, 0.0, 15.5, hex(0xFFAB52))
        fill(shadeArc(0.0, 0.0, 15.5), hex(0xF08A2C))
    }
    b.line("M24 14.6v4.6M19.4 15.8l.9 3.8M28.6 15.8l-.9 3.8", hex(0xE57A1C), 1.9f)
    b.ellipse(24.0, 35.0, 7.6, 5.0, hex(0xFFE6C8))
    b.circle(11.6, 33.4, 2.5, PINK, 0.6f)
    b.circle(36.4, 33.4, 2.5, PINK, 0.6f)
    b.ellipse(16.4, 27.6, 2.4, 3.0, hex(0x5A3520))
    b.ellipse(31.6, 27.6, 2.4, 3.0, hex(0x5A3520))
    b.circle(15.7, 26.5, 0.95, WHITE)
    b.circle(30.9, 26.5, 0.95, WHITE)
    b.fillRound("M22.3 32.2h3.4L24 34.2Z", hex(0xFF7D95), 0.9f)
    b.line("M24 34.6C23.4 36.6 21.4 36.9 20.3 35.6M24 34.6C24.6 36.6 26.6 36.9 27.7 35.6", hex(0x5A3520), 1.2f)
    b.glint("M10.6 24.6C11.4 22.4 12.8 20.6 14.6 19.4", 1.8f, 0.5f)
}

private fun icecream(b: Glyph) {
    b.fillRound("M14.5 25H33.5L24 45.5Z", hex(0xF0B46A), 2.6f)
    b.fillRound("M28 25H33.5L24 45.5C26.4 39 27.8 32 28 25Z", hex(0xD6924A), 2.6f)
    // Two pairs of crossing diagonals form the cone's waffle pattern.
    b.line("M18 26.5l8.5 9M23 26l6 6.4M30 26.5l-8.5 9M25 26l-6 6.4", hex(0xB8732C), 1.1f, 0.6f)
    b.line("M26.2 2.8C26.8 1.8 27.8 1.4 29 1.5", GREEN_LO, 1.3f)
    b.circle(25.4, 5.8, 3.3, RED)
    b.fill(shadeArc(25.4, 5.8, 3.3), RED_LO)
    // The scoop is a 13-radius dome from x 11 to 37, closed underneath by four scallops of radius
    // 3.25 that step 6.5 left each, 26 units back to x 11.
    b.fill(
        "M11 19a13 13 0 0 1 26 0v3a3.25 3.25 0 0 1-6.5 0a3.25 3.25 0 0 1-6.5 0a3.25 3.25 0 0 1-6.5 0a3.25 3.25 0 0 1-6.5 0Z",
        PINK,
    )
    b.fill(
        "M37 19v3a3.25 3.25 0 0 1-5.6 2.2C33.6 20 34 13.5 31.4 8.3A13 13 0 0 1 37 19Z",
        PINK_LO,
    )
    b.glint(glintArc(24.0, 19.0, 9.4, 198.0, 244.0), 2.2f)
    // Five short strokes in different colors make the sprinkles on the scoop.
    b.line("M21 13.4l1.6 1.2", BLUE, 1.6f)
    b.line("M27.4 12l1.8-.8", GOLD_HI, 1.6f)
    b.line("M23.4 19.6l1.9.5", WHITE, 1.6f)
    b.line("M28.6 17.4l.7 1.8", hex(0x8FF0C4), 1.6f)
    b.line("M17.6 19.4l.5 1.8", GOLD_HI, 1.6f)
}

private fun box(b: Glyph) {
    // The two bow loops meet at (24, 13.8) on the lid, the right loop darker.
    b.fill("M24 13.8C20.5 5.6 11.6 4.4 11 9.6C10.5 14 18.6 14.8 24 13.8Z", GOLD)
    b.fill("M24 13.8C27.5 5.6 36.4 4.4 37 9.6C37.5 14 29.4 14.8 24 13.8Z", GOLD_LO)
    b.rect(9.0, 21.0, 30.0, 23.6, 3.2, hex(0x8E7BFF))
    b.fill("M32 21h7v20.4a3.2 3.2 0 0 1-3.2 3.2H32Z", hex(0x6F59E6))
    b.rect(20.6, 21.0, 6.8, 23.6, color = GOLD)
    // A translucent dark band just under the lid's lower edge shades the box body.
    b.rect(9.0, 23.0, 30.0, 3.0, color = hex(0x2A1A8A), alpha = 0.26f)
    b.rect(6.0, 14.0, 36.0, 9.6, 3.0, hex(0xA999FF))
    b.fill("M34 14h5a3 3 0 0 1 3 3v3.6a3 3 0 0 1-3 3H34Z", hex(0x8E7BFF))
    b.rect(20.6, 14.0, 6.8, 9.6, color = GOLD_HI)
    b.rect(21.0, 9.8, 6.0, 5.8, 2.2, GOLD_HI)
    b.glint("M10.2 17.8h6.6", 1.8f)
    b.glint("M12.6 29.6v9", 2f, 0.45f)
}
