/*
 * Builds vector art from SVG-style path data: repeating background pattern tiles chosen by key,
 * and ornament icons drawn in a 24-unit box. Helper generators (sparkle, heart, cloud, leaf,
 * noise) assemble path strings, and glyph blocks feed them to GlyphBuilder, which produces a Glyph
 * made of layers. patternTile and ornamentGlyph build each key on its first request and keep the
 * result in a map, so later calls get the same object back. drawOrnamentGlyph scales a Glyph from
 * the 24-unit box to the requested size, can add a drop shadow and an outline, and then calls
 * drawGlyphLayers to paint the layers in list order. ornamentMotion maps the same ornament keys to
 * an animation kind.
 */
package ink.kuke.chat.feature.shop

import android.graphics.Matrix
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * Locale.US forces a dot as the decimal separator, so a device locale that uses commas cannot turn
 * a coordinate into something like 4,600, which path data would read as two numbers. For example,
 * 4.6f becomes "4.600".
 */
private fun formatCoord(v: Float): String = String.format(Locale.US, "%.3f", v)

/**
 * Turns SVG path data into a Compose Path in two steps: PathParser reads the string into path
 * nodes, and toPath converts those nodes into drawable geometry.
 */
internal fun parse(d: String): Path {
    val node = PathParser().parsePathString(d)
    return node.toPath()
}

/**
 * Runs the block against a new GlyphBuilder and returns the result of build(), so each glyph { }
 * call produces its own Glyph.
 */
private fun glyph(block: GlyphBuilder.() -> Unit): Glyph = GlyphBuilder().apply(block).build()

/**
 * Rotates about (cx, cy) instead of the origin, so a shape turns in place when the pivot is its
 * own centre.
 */
private fun rotation(degrees: Float, cx: Float = 0f, cy: Float = 0f): Matrix = Matrix().apply { setRotate(degrees, cx, cy) }

/**
 * The order of steps matters. Scaling and rotation both happen about the origin, and only then is
 * the result moved to (x, y). Shapes given this placement are drawn centred on (0, 0), like
 * heartPath(0f, 0f, …) or the petal, so they turn about their own centre. Translating first would
 * swing them around the tile corner.
 */
private fun place(x: Float, y: Float, degrees: Float, scale: Float = 1f): Matrix =
    Matrix().apply { setScale(scale, scale); postRotate(degrees); postTranslate(x, y) }

/**
 * Formats the absolute point (cx + dx, cy + dy) as "x y" for use in path data.
 */
private fun sparkPoint(cx: Float, cy: Float, dx: Float, dy: Float): String =
    "${formatCoord(cx + dx)} ${formatCoord(cy + dy)}"

/**
 * Draws a four-pointed star with four cubic curves, going clockwise from the top tip through the
 * right, bottom and left tips. Each curve's control points sit close to the centre, which makes
 * the sides concave. For r = 10: q = 4.6 and inner = 1, so the first curve runs from (cx, cy-10)
 * to (cx+10, cy) with controls at (cx+1, cy-4.6) and (cx+4.6, cy-1).
 */
fun sparklePath(cx: Float, cy: Float, r: Float): String {
    val q = r * 0.46f
    val inner = r * 0.1f
    return "M${sparkPoint(cx, cy, 0f, -r)}C${sparkPoint(cx, cy, inner, -q)} ${sparkPoint(cx, cy, q, -inner)} ${sparkPoint(cx, cy, r, 0f)}" +
        "C${sparkPoint(cx, cy, q, inner)} ${sparkPoint(cx, cy, inner, q)} ${sparkPoint(cx, cy, 0f, r)}" +
        "C${sparkPoint(cx, cy, -inner, q)} ${sparkPoint(cx, cy, -q, inner)} ${sparkPoint(cx, cy, -r, 0f)}" +
        "C${sparkPoint(cx, cy, -q, -inner)} ${sparkPoint(cx, cy, -inner, -q)} ${sparkPoint(cx, cy, 0f, -r)}Z"
}

/**
 * Like sparkPoint, but multiplies the offset by s first, so shapes can be written in unit
 * coordinates.
 */
private fun scaledPoint(cx: Float, cy: Float, s: Float, dx: Float, dy: Float): String =
    "${formatCoord(cx + dx * s)} ${formatCoord(cy + dy * s)}"

/**
 * Draws a heart in unit coordinates, from x -1 to 1 and y -0.9 to 0.92, scaled by s around (cx,
 * cy). It starts at the bottom tip, goes up the left lobe, dips to the notch at y -0.58, and comes
 * down the right lobe. For the ornament, (12, 12.4, 9.6) spans x 2.4 to 21.6 and y 3.76 to 21.232.
 */
fun heartPath(cx: Float, cy: Float, s: Float): String =
    "M${scaledPoint(cx, cy, s, 0f, 0.92f)}" +
        "C${scaledPoint(cx, cy, s, -0.70f, 0.42f)} ${scaledPoint(cx, cy, s, -1.00f, 0.05f)} ${scaledPoint(cx, cy, s, -1.00f, -0.36f)}" +
        "C${scaledPoint(cx, cy, s, -1.00f, -0.68f)} ${scaledPoint(cx, cy, s, -0.76f, -0.90f)} ${scaledPoint(cx, cy, s, -0.50f, -0.90f)}" +
        "C${scaledPoint(cx, cy, s, -0.29f, -0.90f)} ${scaledPoint(cx, cy, s, -0.10f, -0.78f)} ${scaledPoint(cx, cy, s, 0f, -0.58f)}" +
        "C${scaledPoint(cx, cy, s, 0.10f, -0.78f)} ${scaledPoint(cx, cy, s, 0.29f, -0.90f)} ${scaledPoint(cx, cy, s, 0.50f, -0.90f)}" +
        "C${scaledPoint(cx, cy, s, 0.76f, -0.90f)} ${scaledPoint(cx, cy, s, 1.00f, -0.68f)} ${scaledPoint(cx, cy, s, 1.00f, -0.36f)}" +
        "C${scaledPoint(cx, cy, s, 1.00f, 0.05f)} ${scaledPoint(cx, cy, s, 0.70f, 0.42f)} ${scaledPoint(cx, cy, s, 0f, 0.92f)}Z"

/**
 * Scales the arc radii by the same factor as the points, so the lobes keep their shape at any
 * size.
 */
private fun cloudRadius(s: Float, r: Float): String = formatCoord(r * s)

/**
 * Draws a cloud from three arcs with sweep flag 1, each bulging outward, and a straight closing
 * edge along the base. cloudPath(38f, 23f, 0.7f) starts at (41.5, 32.1), and its largest arc has
 * radius 3.92.
 */
private fun cloudPath(x: Float, y: Float, s: Float): String =
    "M${scaledPoint(x, y, s, 5f, 13f)}" +
        "A${cloudRadius(s, 4.2f)} ${cloudRadius(s, 4.2f)} 0 0 1 ${scaledPoint(x, y, s, 4.6f, 4.7f)}" +
        "A${cloudRadius(s, 5.6f)} ${cloudRadius(s, 5.6f)} 0 0 1 ${scaledPoint(x, y, s, 15.2f, 3.6f)}" +
        "A${cloudRadius(s, 4.8f)} ${cloudRadius(s, 4.8f)} 0 0 1 ${scaledPoint(x, y, s, 17f, 13f)}Z"

// noise: three alpha tiers of 1x1 pixel squares placed by a seeded linear congruential generator.
private val NOISE_LEVELS = floatArrayOf(1f, 0.62f, 0.34f)
/**
 * Side length of the noise tile. It also bounds the random x and y values to 0 through 31.
 */
private const val NOISE_SIZE = 32

/**
 * Returns one path string per alpha tier, holding 96 unit squares in total. Each square uses three
 * draws from the generator: x, then y, then tier. Squares may overlap or repeat, and a tier that
 * gets no squares comes back as an empty string.
 */
private fun noisePaths(): List<String> {
    // The seed is fixed, so every call produces the same squares and the tile looks the same on
    // every build.
    var state = 20260212L
    fun next(): Double {
        // state stays below 2^32, so the product stays below about 7.2e15 and fits in a Long
        // without overflow. Dividing by 2^32 gives a value in [0, 1).
        state = (state * 1664525L + 1013904223L) % 4294967296L
        return state / 4294967296.0
    }
    // Creates one builder per entry in NOISE_LEVELS, so a bucket index doubles as an index into
    // the alpha list.
    val buckets = NOISE_LEVELS.indices.map { StringBuilder() }
    repeat(96) {
        val x = (next() * NOISE_SIZE).toInt()
        val y = (next() * NOISE_SIZE).toInt()
        // next() is below 1, so the bucket is 0, 1 or 2 and never goes past the last tier.
        val bucket = (next() * NOISE_LEVELS.size).toInt()
        // Relative commands trace a 1x1 square from the integer corner (x, y).
        buckets[bucket].append("M$x ${y}h1v1h-1z")
    }
    return buckets.map { it.toString() }
}

/**
 * The trace ends line up across opposite edges of the 40-unit tile, so the traces join up when the
 * tile repeats. For example, x 8 meets at the top and bottom, y 30 meets at the left and right,
 * and y 10 enters on the left and leaves on the right.
 */
private val CIRCUIT_TRACES =
    "M0 10h12l6 6v8h10" +
        "M30 0v4l6 6h4" +
        "M40 30H30l-4-4v-6" +
        "M0 30h5" +
        "M8 40v-6l5-5" +
        "M8 0v3" +
        "M30 40v-3"

/**
 * Each pad sits at the free end of one trace: (28, 24) ends the first trace, and (13, 29) ends the
 * diagonal that rises from the bottom edge.
 */
private val CIRCUIT_PADS = listOf(28f to 24f, 26f to 20f, 13f to 29f, 5f to 30f, 8f to 3f, 30f to 37f)

/**
 * Holds each built tile, so a key is drawn once and its PatternTile is reused afterwards.
 */
private val tiles = HashMap<String, PatternTile>()

/**
 * Lists exactly the keys that patternTile's when can build.
 */
val PatternKeys: Set<String> = setOf(
    "dots", "grid", "stripes", "waves", "stars", "hearts", "pixels",
    "clouds", "petals", "noise", "scanlines", "circuit", "fizz", "ruled", "confetti",
)

/**
 * The return null inside the getOrPut lambda leaves patternTile itself, so an unknown key gives
 * null and nothing is stored. A known key builds its tile once and is then served from tiles.
 */
fun patternTile(key: String): PatternTile? = tiles.getOrPut(key) {
    when (key) {
        "dots" -> PatternTile(18f, 18f, glyph {
            circle(4.5f, 4.5f, 1.6f)
            circle(13.5f, 13.5f, 1.6f)
        })
        "grid" -> PatternTile(18f, 18f, glyph {
            // The half-unit offset centres the 1-wide stroke on the first row and column. When
            // tiled, these top and left edges form the grid.
            stroke("M18 .5H.5V18", 1f, cap = StrokeCap.Butt)
        })
        "stripes" -> PatternTile(14f, 14f, glyph {
            // Draws three parallel diagonals where x+y is 0, 14 and 28. The two corner pieces
            // carry the stripes that cross the tile edges, so the stripes stay unbroken across
            // neighbouring tiles.
            stroke("M-3.5 3.5l7-7M0 14L14 0M10.5 17.5l7-7", 3f, cap = StrokeCap.Butt)
        })
        "waves" -> PatternTile(36f, 22f, glyph {
            // One wave period is 36 units, equal to the tile width, so the curve meets itself at
            // the tile edges.
            stroke("M0 6q9-6 18 0t18 0", 1.5f)
            // Starts at -18, half a period earlier, so this second row is offset from the first.
            stroke("M-18 17q9-6 18 0t18 0t18 0", 1.5f)
        })
        "stars" -> PatternTile(46f, 46f, glyph {
            fill(sparklePath(10f, 11f, 4.6f))
            fill(sparklePath(33f, 29f, 3.2f))
            fill(sparklePath(37f, 8f, 1.9f))
            circle(21f, 37f, 1f)
            circle(24f, 17f, 0.8f)
            circle(5f, 30f, 0.7f)
            circle(42f, 42f, 0.6f)
        })
        "hearts" -> PatternTile(32f, 30f, glyph {
            // Draws the heart at the origin, then moves it with place, which tilts it -12 degrees
            // and sets it down at (9, 9).
            fill(heartPath(0f, 0f, 4.4f), placement = place(9f, 9f, -12f))
            fill(heartPath(0f, 0f, 3.2f), placement = place(24f, 22f, 14f))
        })
        "pixels" -> PatternTile(20f, 20f, glyph {
            fill("M0 0h5v5h-5z")
            fill("M10 5h5v5h-5z", alpha = 0.55f)
            fill("M5 15h5v5h-5z", alpha = 0.78f)
            fill("M15 10h5v5h-5z", alpha = 0.40f)
        })
        "clouds" -> PatternTile(66f, 40f, glyph {
            fill(cloudPath(5f, 3f, 1f))
            fill(cloudPath(38f, 23f, 0.7f))
        })
        "petals" -> PatternTile(44f, 44f, glyph {
            // The petal is drawn around (0, 0), from y -6.6 to 7, so place can scale, turn and
            // position each copy independently.
            val petal = "M0 7C-3.6 4.2 -5 0.6 -4 -2.8C-3.4 -4.8 -1.9 -6.2 -0.9 -6.6L0 -5L0.9 -6.6C1.9 -6.2 3.4 -4.8 4 -2.8C5 0.6 3.6 4.2 0 7Z"
            fill(petal, placement = place(11f, 11f, -32f, 0.8f))
            fill(petal, placement = place(33f, 28f, 38f, 0.62f))
            fill(petal, placement = place(31f, 7f, 96f, 0.4f))
            fill(petal, placement = place(9f, 35f, -80f, 0.46f))
        })
        "noise" -> PatternTile(NOISE_SIZE.toFloat(), NOISE_SIZE.toFloat(), glyph {
            // Skips tiers that got no squares, so empty path data never reaches fill.
            noisePaths().forEachIndexed { i, p -> if (p.isNotEmpty()) fill(p, alpha = NOISE_LEVELS[i]) }
        })
        "scanlines" -> PatternTile(6f, 3f, glyph {
            // A 1-unit bar on every 3-unit row gives scanlines one unit apart.
            fill("M0 0h6v1h-6z")
        })
        "circuit" -> PatternTile(40f, 40f, glyph {
            // Round joins soften the 45-degree bends where the traces turn.
            stroke(CIRCUIT_TRACES, 1.2f, join = StrokeJoin.Round)
            CIRCUIT_PADS.forEach { (x, y) -> circle(x, y, 1.8f) }
        })
        "fizz" -> PatternTile(30f, 44f, glyph {
            // Draws bubble rings whose radius shrinks from 3.2 to 1.1 as y goes from 35 up to 5.
            ellipseStroke(7f, 35f, 3.2f, 3.2f, 1.1f)
            ellipseStroke(21f, 22f, 2.3f, 2.3f, 1.1f)
            ellipseStroke(9f, 11f, 1.6f, 1.6f, 1.1f)
            ellipseStroke(24f, 5f, 1.1f, 1.1f, 1.1f)
            circle(16f, 40f, 1f)
            circle(3f, 22f, 0.8f)
        })
        "ruled" -> PatternTile(10f, 22f, glyph {
            // Draws one 1-unit rule near the bottom of each 22-unit row.
            fill("M0 20.5h10v1h-10z")
        })
        "confetti" -> PatternTile(44f, 44f, glyph {
            // The rotation pivot is the rectangle's centre; here it is (5 + 6/2, 6 + 2.4/2) = (8,
            // 7.2). So each piece spins in place.
            roundRect(5f, 6f, 6f, 2.4f, 1f, placement = rotation(28f, 8f, 7.2f))
            roundRect(28f, 9f, 5f, 2.2f, 1f, alpha = 0.7f, placement = rotation(-35f, 30.5f, 10.1f))
            circle(20f, 22f, 1.6f, alpha = 0.85f)
            roundRect(33f, 30f, 6f, 2.4f, 1f, placement = rotation(62f, 36f, 31.2f))
            roundRect(8f, 33f, 5f, 2.2f, 1f, alpha = 0.6f, placement = rotation(-12f, 10.5f, 34.1f))
            circle(40f, 18f, 1f, alpha = 0.7f)
            circle(24f, 40f, 1.2f, alpha = 0.5f)
        })
        else -> return null
    }
}

// --- ornaments -------------------------------------------------------------------------------

/** Ornament keys that can also be shown on a bubble. */
val BubbleOrnamentKeys: Set<String> =
    setOf("sparkle", "star", "moon", "sun", "heart", "petal", "cloud", "paw", "leaf", "crown", "pixel_heart", "bolt", "snow", "cursor", "stamp", "cherry", "note", "koi", "planet")

/** Ornaments drawn only on frames. */
val FrameOnlyOrnamentKeys: Set<String> =
    setOf("cat_ears", "halo", "horns", "laurel", "wings", "bow", "headphones", "flame")

/**
 * Caches ornaments by key. getOrPut treats a stored null as missing, so an unknown key runs
 * buildOrnament again on every call.
 */
private val ornaments = HashMap<String, Glyph?>()

private val White = Color.White
private val Black = Color.Black
/**
 * A dark ink used only for the shadow and outline passes in drawOrnamentGlyph.
 */
private val OutlineInk = Color(15, 18, 30)

/** Point at [radius] from the icon center (12, 12), [degrees] clockwise from straight up. */
private fun point(radius: Float, degrees: Float): String {
    // Works in screen coordinates, where y points down, so cos is subtracted. point(9.6, 0) gives
    // (12, 2.4), and point(9.6, 90) gives (21.6, 12).
    val a = Math.toRadians(degrees.toDouble())
    return "${formatCoord((sin(a) * radius + 12).toFloat())} ${formatCoord((12 - radius * cos(a)).toFloat())}"
}

/**
 * Draws two mirrored ribbon tails. The bow uses this path twice, as solid and then as shade.
 */
private val BOW_TAILS = "M10.6 13.4L7 21.6L9.9 20.4L11.4 22.6L12.9 14.6ZM13.4 13.4L17 21.6L14.1 20.4L12.6 22.6L11.1 14.6Z"
/**
 * Places ten vertices 36 degrees apart, alternating between radius 9.6 at even i and 4.3 at odd i.
 * The result is a five-pointed star with one tip straight up.
 */
private val STAR_POINTS = "M" + (0 until 10).joinToString("L") { i ->
    point(if (i % 2 == 0) 9.6f else 4.3f, i * 36f)
} + "Z"
/**
 * Draws eight ray segments from radius 7.6 to 10.4, 45 degrees apart. They start outside the sun's
 * 5.2-radius disc, which leaves a gap.
 */
private val SUN_RAYS = (0 until 8).joinToString("") { i ->
    val a = i * 45f
    "M${point(7.6f, a)}L${point(10.4f, a)}"
}
/**
 * Each X is a 3x3 cell. The origin (1.5, 3) puts the 7x6 grid at x 1.5 to 22.5 and y 3 to 21
 * inside the 24 box.
 */
private val PIXEL_HEART = run {
    val rows = listOf(".XX.XX.", "XXXXXXX", "XXXXXXX", ".XXXXX.", "..XXX..", "...X...")
    buildString {
        rows.forEachIndexed { y, row ->
            row.forEachIndexed { x, c ->
                if (c == 'X') append("M${formatCoord(1.5f + x * 3f)} ${formatCoord(3f + y * 3f)}h3v3h-3z")
            }
        }
    }
}
/**
 * Draws one arm from the centre up to y 2.6, with a V branch at y 6.2. The snow ornament rotates
 * it six times.
 */
private val SNOW_ARM = "M12 12V2.6M12 6.2l-2.4-2.3M12 6.2l2.4-2.3"
/**
 * x = y - 1.1 starts each circle's first arc 1.1 left of its centre, so every entry gives holes
 * centred at (y, 3), (y, 21), (3, y) and (21, y). These sit on the edges of the 3 to 21 stamp
 * body.
 */
private val STAMP_HOLES = listOf(4.8f, 8.4f, 12f, 15.6f, 19.2f).joinToString("") { y ->
    val x = y - 1.1f
    "M${formatCoord(x)} 3a1.1 1.1 0 1 0 2.2 0a1.1 1.1 0 1 0 -2.2 0" +
        "M${formatCoord(x)} 21a1.1 1.1 0 1 0 2.2 0a1.1 1.1 0 1 0 -2.2 0" +
        "M1.9 ${formatCoord(y)}a1.1 1.1 0 1 0 2.2 0a1.1 1.1 0 1 0 -2.2 0" +
        "M19.9 ${formatCoord(y)}a1.1 1.1 0 1 0 2.2 0a1.1 1.1 0 1 0 -2.2 0"
}

/** Almond-shaped leaf from (x, y) along the given angle. */
private fun leaf(x: Float, y: Float, length: Float, width: Float, angle: Float): String {
    // angle is measured in degrees, clockwise on screen because y points down.
    val a = Math.toRadians(angle.toDouble())
    val c = cos(a).toFloat()
    val s = sin(a).toFloat()
    // Control points sit at 46% of the length, pushed sideways by the width.
    val l = length * 0.46f
    val endX = x + l * c
    val endY = y + l * s
    // Adding (-s, c) moves the point to one side of the axis, and the opposite offset on the
    // second control gives the other side of the leaf.
    val firstX = endX - s * width
    val firstY = endY + c * width
    val endOne = "${formatCoord(x + length * c)} ${formatCoord(y + length * s)}"
    val secondX = endX + s * width
    val secondY = endY - c * width
    return "M${formatCoord(x)} ${formatCoord(y)}Q${formatCoord(firstX)} ${formatCoord(firstY)} $endOne" +
        "Q${formatCoord(secondX)} ${formatCoord(secondY)} ${formatCoord(x)} ${formatCoord(y)}Z"
}

/**
 * Draws the curved stem that the laurel's leaves hang from.
 */
private val LAUREL_STEM = "M2.4 11.2Q12 14.6 21.6 9.4"
/**
 * Positive angles tilt these leaves downward along the stem, while the inner row below uses
 * negative angles and tilts up.
 */
private val LAUREL_OUTER = listOf(
    leaf(3.6f, 11.9f, 6.4f, 1.9f, 44f),
    leaf(8.2f, 12.9f, 6.6f, 2.0f, 36f),
    leaf(13.0f, 13.0f, 6.4f, 1.9f, 26f),
    leaf(17.4f, 11.9f, 5.6f, 1.7f, 14f),
).joinToString("")
private val LAUREL_INNER = listOf(
    leaf(5.2f, 11.9f, 5.6f, 1.7f, -50f),
    leaf(9.8f, 12.6f, 5.8f, 1.8f, -58f),
    leaf(14.4f, 12.2f, 5.4f, 1.7f, -66f),
).joinToString("")
private val LAUREL_TIP = leaf(19.2f, 10.6f, 4.4f, 1.5f, -30f)

/**
 * Every key in BubbleOrnamentKeys and FrameOnlyOrnamentKeys has a branch, and any other key gives
 * null. Coordinates are in the 24-unit box. Layers are added in drawing order, so later calls
 * paint on top.
 */
private fun buildOrnament(key: String): Glyph? = when (key) {
    "sparkle" -> glyph {
        fill(sparklePath(10.5f, 13f, 9.4f))
        fill(sparklePath(19.6f, 4.9f, 3.6f))
        // A smaller sparkle with the same centre sits over the large one.
        highlight(sparklePath(10.5f, 13f, 3.4f))
    }
    "bow" -> glyph {
        solid(BOW_TAILS, 0.8f)
        shade(BOW_TAILS)
        solid("M11.4 11.6C8.4 6.8 4.4 4.9 2.5 6.3C0.9 8.6 1.2 14.4 2.9 16.5C5.2 17.6 8.9 15.6 11.4 11.6Z", 1f)
        solid("M12.6 11.6C15.6 6.8 19.6 4.9 21.5 6.3C23.1 8.6 22.8 14.4 21.1 16.5C18.8 17.6 15.1 15.6 12.6 11.6Z", 1f)
        stroke("M10.4 11.7C8.2 12 5.8 13.2 3.6 15.2M13.6 11.7C15.8 12 18.2 13.2 20.4 15.2", 1f, color = Black, alpha = 0.2f)
        stroke("M3.4 9.4C3.8 8 4.8 7.2 6.2 7.4M17.8 7.4C19.2 7.2 20.2 8 20.6 9.4", 1.2f, color = White, alpha = 0.65f)
        roundRect(9.7f, 9.1f, 4.6f, 5.4f, 1.9f)
        roundRect(9.7f, 9.1f, 4.6f, 5.4f, 1.9f, color = Black, alpha = 0.16f)
        stroke("M10.9 10.4C11.3 9.9 12 9.8 12.6 10", 0.9f, color = White, alpha = 0.6f)
    }
    "headphones" -> glyph {
        stroke("M3.4 16.4C3.4 9.4 7.2 4.8 12 4.8C16.8 4.8 20.6 9.4 20.6 16.4", 2.4f)
        stroke("M5.4 10.6C6.6 8 9 6.4 12 6.4", 1f, color = White, alpha = 0.55f)
        roundRect(0.8f, 13.2f, 5.6f, 9f, 2.6f)
        roundRect(17.6f, 13.2f, 5.6f, 9f, 2.6f)
        roundRect(4.4f, 14.6f, 2.4f, 6.2f, 1.2f, color = Black, alpha = 0.16f)
        roundRect(17.2f, 14.6f, 2.4f, 6.2f, 1.2f, color = Black, alpha = 0.16f)
        stroke("M2.2 15.6V19.4M19 15.6V19.4", 1.1f, color = White, alpha = 0.55f)
    }
    "star" -> glyph {
        solid(STAR_POINTS, 2.4f)
        stroke("M8.7 9.4L10.5 5.8", 1.5f, color = White, alpha = 0.6f)
    }
    "cherry" -> glyph {
        stroke("M7.6 13.6C8.6 9 11.6 5.4 16 3.2M16.4 13.6C16.2 9.6 16.2 6.2 16 3.2", 1.5f, color = Color(0xFF6B4A2B))
        fill("M16 3.2C18 1.6 20.8 1.8 22 3.4C20.4 5 18 5.2 16 3.2Z", color = Color(0xFF4CAF50))
        circle(7.4f, 16.8f, 4.6f)
        circle(16.6f, 17.6f, 4.2f)
        shade("M16.6 21.8A4.2 4.2 0 0 0 20.6 16.4A4.6 4.6 0 0 1 16.6 21.8Z")
        circle(5.6f, 15f, 1.3f, color = White, alpha = 0.5f)
        circle(15f, 16f, 1.1f, color = White, alpha = 0.5f)
    }
    "cursor" -> glyph {
        stroke("M2.6 6.6L8.2 12L2.6 17.4", 2.6f, join = StrokeJoin.Round)
        roundRect(11.4f, 4.6f, 9.6f, 14.8f, 1f)
        roundRect(12.8f, 6f, 2.4f, 5.6f, 0.6f, color = White, alpha = 0.5f)
    }
    "stamp" -> glyph {
        // The group turns every layer inside it 8 degrees about the box centre, so the holes and
        // the inner picture stay aligned with the body.
        group(rotation(8f, 12f, 12f)) {
            roundRect(3f, 3f, 18f, 18f, 0.8f)
            fill(STAMP_HOLES, color = White, alpha = 0.92f)
            roundRect(6f, 6f, 12f, 12f, 0.6f, color = White, alpha = 0.9f)
            fill("M7.4 16.6L10.6 11.8L12.6 14.4L14.2 12.4L16.6 16.6Z")
            circle(14.6f, 9.2f, 1.5f)
        }
    }
    "snow" -> glyph {
        // Draws six copies of the arm, 60 degrees apart, around the centre.
        repeat(6) {
            stroke(SNOW_ARM, 1.7f, join = StrokeJoin.Round, placement = rotation(it * 60f, 12f, 12f))
        }
    }
    "cat_ears" -> glyph {
        val ear = "M3 22.4C3.2 14.2 7.2 6.6 14.4 2.5C15.5 1.9 16.8 2.6 17 3.9C17.9 10.3 19.6 16.4 21.6 22.4Z"
        solid(ear, 1.3f)
        fill("M7.6 21.8C8.1 15.6 10.6 10.4 14.4 7.2C15.2 12.4 16.4 17.4 17.9 21.8Z", color = Color(0xFFFF9FB8), alpha = 0.92f)
        stroke("M9.9 21.8C10.5 17.2 12 13.4 14 10.8", 1.1f, color = White, alpha = 0.5f)
        stroke("M5 16.4C5.9 11.6 8.6 7.4 12.6 4.6", 1.2f, color = White, alpha = 0.55f)
        stroke("M19.4 20.4C18.2 16.6 17.3 12.6 16.7 8.6", 1.3f, color = Black, alpha = 0.14f)
    }
    "halo" -> glyph {
        // A wide, faint ring under the narrow ring on the same ellipse acts as a glow.
        ellipseStroke(cx = 12f, cy = 12f, rx = 9.4f, ry = 3.7f, width = 5.6f, alpha = 0.28f)
        ellipseStroke(cx = 12f, cy = 12f, rx = 9.4f, ry = 3.7f, width = 2.7f)
        stroke("M3.4 13.4A9.4 3.7 0 0 0 20.6 13.4", 1.1f, color = Black, alpha = 0.16f)
        stroke("M4.2 10.2A9.4 3.7 0 0 1 14.6 8.5", 1.1f, color = White, alpha = 0.85f)
        fill("M20.2 4.2L20.9 6.1L22.8 6.8L20.9 7.5L20.2 9.4L19.5 7.5L17.6 6.8L19.5 6.1Z", color = White, alpha = 0.9f)
    }
    "horns" -> glyph {
        solid("M4.6 22.4C3.6 15.8 6.4 10 11.8 6.6C14.6 4.9 17.6 3.6 19.8 1.8C20.7 7.4 20 12.8 17.4 17.2C16.3 19.2 14.9 20.9 13.4 22.4Z", 1.1f)
        shade("M19.4 3.6C19.8 8.2 19 12.6 16.8 16.4C15.8 18.2 14.6 19.8 13.2 21.2C15.4 17.4 16.6 13.4 16.6 9.2C16.6 7.6 17.6 5.4 19.4 3.6Z")
        stroke(
            "M6.2 16.6C8.6 15.4 11.4 15.6 14 17.2M8 12C10.4 11 13 11.4 15.6 13M11.4 8C13.2 7.4 15 7.8 16.8 9",
            1f,
            color = Black,
            alpha = 0.2f,
        )
        stroke("M6.4 19.6C6.2 15.2 8.2 11.2 12 8.6", 1.3f, color = White, alpha = 0.55f)
    }
    "petal" -> glyph {
        // The whole petal, including its shade and highlight, is tilted by -24 degrees about the
        // centre.
        group(rotation(-24f, 12f, 12f)) {
            fill("M12 22C7.2 18.2 4.2 13.4 4.9 8.6C5.4 5.2 7.6 2.6 9.9 2L12 6.2L14.1 2C16.4 2.6 18.6 5.2 19.1 8.6C19.8 13.4 16.8 18.2 12 22Z")
            shade("M12 21.2C10.5 18.6 10.3 16 12 12.6C13.7 16 13.5 18.6 12 21.2Z")
            stroke("M7.3 10C7.4 8 8.2 6.2 9.4 5.2", 1.3f, color = White, alpha = 0.6f)
        }
    }
    "wings" -> glyph {
        val wing =
            "M1.6 15.2C2.4 8.6 8 3.6 16.4 2.2C19.4 1.7 21.9 2.3 23 3.4" +
                "C21.5 4.3 20.4 5.5 19.8 7C21.3 7 22.4 7.5 23 8.4" +
                "C21.3 9.2 20 10.4 19.2 11.9C20.5 12.1 21.4 12.7 21.9 13.6" +
                "C19.9 14.3 18.3 15.4 17.2 16.9C18.2 17.3 18.9 17.9 19.2 18.8" +
                "C14.2 21.9 7 21.6 1.6 15.2Z"
        solid(wing, 0.9f)
        shade("M1.6 15.2C6.4 20.6 13 21.4 19.2 18.8C18.9 17.9 18.2 17.3 17.2 16.9C13 18.6 7.6 18.6 1.6 15.2Z")
        stroke(
            "M4.6 15.4C8.4 14.6 12.6 12.4 15.8 8.6M6.2 17.4C10.4 17 14.6 15.2 18.2 12M8.4 19C11.8 19 15 18 17.6 16.2",
            0.9f,
            color = Black,
            alpha = 0.18f,
        )
        stroke("M3.8 12.2C5.6 8 9.8 5 15.6 3.9", 1.2f, color = White, alpha = 0.7f)
    }
    "cloud" -> glyph {
        fill("M6.8 19A4.6 4.6 0 0 1 6.1 9.9A6.3 6.3 0 0 1 18 8.9A5.1 5.1 0 0 1 17.6 19Z")
        stroke("M7.4 11.6A4.7 4.7 0 0 1 11.4 6.9", 1.4f, color = White, alpha = 0.6f)
    }
    "crown" -> glyph {
        solid("M4.3 17.4L3 7.8L8.2 11.8L12 4.9L15.8 11.8L21 7.8L19.7 17.4Z", 1.6f)
        roundRect(4f, 18.2f, 16f, 2.4f, 1.2f)
        roundRect(4f, 18.2f, 16f, 2.4f, 1.2f, color = Black, alpha = 0.16f)
        circle(12f, 14f, 1.5f, color = White, alpha = 0.5f)
        circle(7.6f, 15f, 1f, color = White, alpha = 0.5f)
        circle(16.4f, 15f, 1f, color = White, alpha = 0.5f)
    }
    "flame" -> glyph {
        // The inner flame has its own colour, so the shadow and outline passes skip it and only
        // the outer tinted shape casts them.
        fill("M12 23.2C6.6 23.2 1.6 21 1 17C0.6 14.2 2 11.8 3.2 9.8C4.2 11.4 4.6 12.8 4.4 14C5.6 12.6 6.4 10.6 6.4 8.2C8.2 9.4 9 11 9.2 12.4C10.4 10 11.4 6.4 11.6 1.6C15.2 4.4 16.4 8.6 15.6 12.4C16.4 11.2 17.6 10.2 18 8.2C19.4 10 19.6 12.2 19.6 14C20.4 12.8 20.6 11.2 20.8 9.8C22.4 11.8 23.4 14.4 23 17C22.4 21 17.4 23.2 12 23.2Z")
        fill("M12 21.8C8.6 21.8 6.4 20.4 6.6 18.2C6.8 16.4 8.4 15.2 9.2 13.6C10.2 14.6 10.6 15.6 10.6 16.6C11.6 15.4 12.4 13.6 12.4 11.4C14.8 13 16.8 15.4 17 17.8C17.2 20.2 15.2 21.8 12 21.8Z", color = Color(0xFFFFE08A), alpha = 0.95f)
        stroke("M3 15.6C3.2 14 3.8 12.8 4.6 11.8M9.6 9.6C10.4 8 10.8 6.4 11 4.8", 1.1f, color = White, alpha = 0.5f)
    }
    "pixel_heart" -> glyph {
        fill(PIXEL_HEART)
        // The highlight cell and the shade cells each line up with an X in PIXEL_HEART: (1, 1),
        // (5, 3), (4, 4) and (3, 5).
        highlight("M4.5 6h3v3h-3z")
        shade("M16.5 12h3v3h-3zM13.5 15h3v3h-3zM10.5 18h3v3h-3z")
    }
    "bolt" -> glyph {
        solid("M13.9 2.2L4.9 13.3H11L9.7 21.8L19.1 10.2H12.7Z", 1.5f)
        highlight("M12.4 4.8L7.4 11.6H10Z")
    }
    "leaf" -> glyph {
        fill("M4.3 19.9C3.4 11 8.6 4.2 19.9 4.1C20.3 14.9 13.9 20.6 4.3 19.9Z")
        stroke("M4.9 19.3L15.6 8.6M9 15.2V10.9M9 15.2H13.4", 1.1f, color = Black, alpha = 0.2f)
        stroke("M7 11C8.6 8.3 11.2 6.6 14.2 6", 1.2f, color = White, alpha = 0.5f)
    }
    "laurel" -> glyph {
        stroke(LAUREL_STEM, 1.5f)
        fill(LAUREL_OUTER)
        fill(LAUREL_INNER)
        shade(LAUREL_INNER)
        fill(LAUREL_TIP)
        stroke(
            "M5.2 13.4L7.8 15.6M9.8 14.2L12.6 16M14.4 14L17.2 15.2",
            0.9f,
            color = White,
            alpha = 0.55f,
        )
    }
    "moon" -> glyph {
        fill("M20.6 14.6A9.3 9.3 0 1 1 9.4 3.4A7.3 7.3 0 0 0 20.6 14.6Z")
        highlight("M7.2 7.2A7.6 7.6 0 0 0 5.4 14A9 9 0 0 1 7.2 7.2Z")
        fill(sparklePath(18.4f, 6f, 2.8f))
    }
    "note" -> glyph {
        // Draws the two stems and the beam above the heads. The filled band below adds thickness
        // to the beam.
        val stem = "M8.6 17.4V6L19.8 3.4V14.8"
        stroke(stem, 2f, join = StrokeJoin.Round)
        fill("M8.6 6L19.8 3.4V6.8L8.6 9.4Z")
        ellipse(6f, 17.8f, 3.4f, 2.6f, -20f)
        ellipse(17.2f, 15.2f, 3.4f, 2.6f, -20f)
        ellipse(5f, 17f, 1.2f, 0.7f, -20f, color = White, alpha = 0.5f)
        ellipse(16.2f, 14.4f, 1.2f, 0.7f, -20f, color = White, alpha = 0.5f)
    }
    "koi" -> glyph {
        val tail = "M18.4 12.4L23 8C22.5 10.6 22.5 14.2 23.2 17Z"
        fill(tail)
        val body = "M2.6 12.6C5.6 7.4 12 5.8 16.6 9C18 10 18.8 11.2 19 12.4C18.8 13.6 18 14.8 16.6 15.8C12 19 5.6 17.8 2.6 12.6Z"
        fill(body)
        val fin = "M10.6 16.6L9 20.4L12.8 17.8Z"
        fill(fin)
        shade(fin)
        fill("M8.4 9.6C10.2 8.4 12.6 8.4 14.2 9.8C12.8 11.4 10.2 11.6 8.4 9.6ZM12.8 14.6C14 13.4 15.8 13.2 17 14.2C15.8 15.4 14 15.6 12.8 14.6Z", color = White, alpha = 0.88f)
        circle(5.6f, 11.6f, 0.95f, color = Color(0xFF1A1A1A))
        stroke("M4.6 14.6C6.6 16.6 10 17.2 13 16.2", 1f, color = Black, alpha = 0.16f)
    }
    "paw" -> glyph {
        fill("M12 11.6C8.7 11.6 6.2 14.3 6.2 17.1C6.2 19.3 7.9 20.5 9.8 20.5C10.8 20.5 11.3 20.1 12 20.1C12.7 20.1 13.2 20.5 14.2 20.5C16.1 20.5 17.8 19.3 17.8 17.1C17.8 14.3 15.3 11.6 12 11.6Z")
        ellipse(4.9f, 10.4f, 1.9f, 2.5f, -22f)
        ellipse(9.2f, 5.9f, 2f, 2.7f, -8f)
        ellipse(14.8f, 5.9f, 2f, 2.7f, 8f)
        ellipse(19.1f, 10.4f, 1.9f, 2.5f, 22f)
        ellipse(10.2f, 15.2f, 1.6f, 1.1f, -24f, color = White, alpha = 0.5f)
    }
    "sun" -> glyph {
        stroke(SUN_RAYS, 2.1f)
        circle(12f, 12f, 5.2f)
        highlight("M8.6 11.2A3.6 3.6 0 0 1 11.6 8.5A4.6 4.6 0 0 0 8.6 11.2Z")
        stroke("M8.6 11.2A3.6 3.6 0 0 1 11.6 8.5A4.6 4.6 0 0 0 8.6 11.2Z", 0.9f, color = White, alpha = 0.5f)
    }
    "heart" -> glyph {
        fill(heartPath(12f, 12.4f, 9.6f))
        stroke("M6.2 8.6C6.2 6.9 7.5 5.8 8.9 5.8", 1.5f, color = White, alpha = 0.6f)
    }
    "planet" -> glyph {
        // The upper half of the ring (sweep 1) is drawn before the body, so the body covers it.
        // The lower half is drawn last, so it crosses in front.
        group(rotation(-20f, 12f, 12f)) {
            stroke("M1.6 12A10.4 3.4 0 0 1 22.4 12", 1.7f)
            circle(12f, 12f, 6.4f)
            shade("M12 18.4A6.4 6.4 0 0 0 18.4 12A5.4 5.4 0 0 1 12 18.4Z")
            stroke("M8.2 9.4A4.6 4.6 0 0 1 11.6 7.2", 1.3f, color = White, alpha = 0.6f)
            // A wider white stroke under the tinted 1.7 stroke leaves a 0.85-unit white edge on
            // each side, which separates the front ring from the body.
            stroke("M1.6 12A10.4 3.4 0 0 0 22.4 12", 3.4f, color = White, alpha = 0.9f)
            stroke("M1.6 12A10.4 3.4 0 0 0 22.4 12", 1.7f)
        }
    }
    else -> null
}

/**
 * Returns the cached glyph for the key, or builds it through buildOrnament on first use.
 */
fun ornamentGlyph(key: String): Glyph? = ornaments.getOrPut(key) {
    buildOrnament(key)
}

// --- drawing ---------------------------------------------------------------------------------

fun DrawScope.drawOrnamentGlyph(
    glyph: Glyph,
    color: Color,
    box: Float,
    px: Float,
    shadow: Boolean = true,
    alpha: Float = 1f,
) {
    // Ornaments are drawn in a 24-unit box. For example, box = 36 scales them by 1.5.
    val base = 24f
    val scale = box / base
    // Saves the size so it can be put back once the transforms are undone.
    val contentSize = drawContext.size
    // save() is matched by restore() in the finally block, so the scale and translate never leak
    // to the caller, even if drawing throws.
    drawContext.canvas.save()
    try {
        drawContext.transform.scale(scale, scale, pivot = Offset.Zero)
        if (shadow) {
            // Divides px by the scale so the shift is px screen pixels after scaling: with px = 2
            // and scale 1.5, dy is about 1.33 units.
            val dy = px / scale
            // Soft drop shadow shifted down by px, then an outline widened by the same offset.
            drawContext.transform.translate(top = dy)
            try {
                glyph.layers.forEach { layer ->
                    if (layer.color != null) return@forEach
                    layer.stroke?.let { stroke ->
                        drawPath(
                            layer.path,
                            OutlineInk,
                            alpha = 0.2f * layer.alpha * color.alpha * alpha,
                            style = stroke,
                        )
                    } ?: drawPath(
                        layer.path,
                        OutlineInk,
                        alpha = 0.2f * layer.alpha * color.alpha * alpha,
                    )
                }
            } finally {
                // Undoing the shift in finally puts the outline and the main layers back at the
                // unshifted position.
                drawContext.transform.translate(top = -dy)
            }
            glyph.layers.forEach { layer ->
                if (layer.color != null) return@forEach
                // Strokes every tinted layer in OutlineInk, with width equal to its own stroke
                // plus dy. A filled layer gets a stroke of width dy, half of which falls outside
                // the shape and shows as an outline.
                drawPath(
                    layer.path,
                    OutlineInk,
                    alpha = 0.5f * layer.alpha * color.alpha * alpha,
                    style = Stroke(
                        width = (layer.stroke?.width ?: 0f) + dy,
                        cap = layer.stroke?.cap ?: StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            }
        }
        // Paints the real layers last, so they cover the shadow and the inner half of the outline.
        drawGlyphLayers(glyph, color, alpha)
    } finally {
        drawContext.canvas.restore()
        // Puts back the size read before drawing, so the DrawScope reports the same size to the
        // caller afterwards.
        drawContext.size = contentSize
    }
}

/**
 * Paints every layer in list order. A layer with its own colour keeps it, and any other layer uses
 * the caller's colour.
 */
fun DrawScope.drawGlyphLayers(glyph: Glyph, color: Color, alpha: Float = 1f) {
    glyph.layers.forEach { layer ->
        val paint = layer.color ?: color
        // The product can be pushed above 1 by an alpha argument greater than 1, so it is clamped
        // to the valid opacity range.
        val opacity = (layer.alpha * alpha).coerceIn(0f, 1f)
        layer.stroke?.let {
            drawPath(layer.path, color = paint, alpha = opacity, style = it)
        } ?: drawPath(layer.path, color = paint, alpha = opacity)
    }
}

/**
 * Maps ornament keys to an animation kind. Any key not listed, including unknown ones, falls
 * through to Twinkle.
 */
fun ornamentMotion(key: String): OrnamentMotion = when (key) {
    "sparkle", "sun", "bolt", "snow", "star" -> OrnamentMotion.Twinkle
    "petal", "crown", "leaf", "koi", "cherry" -> OrnamentMotion.Sway
    "moon", "cloud", "note", "headphones", "laurel", "planet" -> OrnamentMotion.Float
    "heart", "pixel_heart", "horns" -> OrnamentMotion.Pulse
    "cat_ears" -> OrnamentMotion.Twitch
    "cursor" -> OrnamentMotion.Blink
    "bow", "stamp", "paw" -> OrnamentMotion.Sway
    "halo" -> OrnamentMotion.Float
    "flame" -> OrnamentMotion.Burn
    "wings" -> OrnamentMotion.Flap
    else -> OrnamentMotion.Twinkle
}
