/*
 * Turns versioned JSON style objects from shop items into bubble skins and avatar frames, and
 * draws small preview stages with them. parseBubbleSkin and parseAvatarFrame check each object's
 * keys against fixed whitelists, read colors through parseCssColor and fills through parseFill (a
 * small subset of CSS gradients), and hand nested parts to readers that return a Read result. An
 * UnknownField result from any reader rejects the whole style, while an Invalid result only drops
 * that part or falls back to a default. A dark half is layered over the base paint, and any
 * invalid dark entry reverts the whole dark half to the base. Frame ornaments are turned into
 * positioned pieces by buildPieces and placePiece, and the composables re-parse only when their
 * JSON inputs change.
 */
package ink.kuke.chat.feature.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.theme.KcTheme
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Colors for one theme mode. parseBubbleSkin builds a base instance and, when a valid dark half is
 * given, a second one derived from it; border is a color-to-width pair, or null for no border.
 */
class SkinPaint(
    val fill: SkinFill,
    val text: Color,
    val link: Color,
    val border: Pair<Color, Float>?,
    val shadows: List<SkinShadow> = emptyList(),
    val pattern: SkinPattern? = null,
    /** 外层辉光色。默认取首条阴影色（不透明），没有阴影时退化到填充中段色。 */
    val glow: Color = shadows.firstOrNull()?.color?.copy(alpha = 1f) ?: fill.middle,
)

/**
 * Shown by BubbleStage whenever the preview text is blank.
 */
const val DefaultPreviewText = "今天也要开心呀"

/**
 * Avatar radius in the 40-unit box that placePiece normalizes against, so the avatar edge sits at
 * half the box.
 */
private const val FRAME_RADIUS = 20f

const val ORNAMENT_INSET = 8f

const val ORNAMENT_RISE = 0.4f

// ---- Colors -----------------------------------------------------------

private val HexColor = Regex("^#(?:[0-9a-fA-F]{3}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})$")

/** #RGB / #RRGGBB / #RRGGBBAA → Compose Color。非法值给 null。 */
fun parseCssColor(raw: String?): Color? {
    // Null input yields null, and surrounding whitespace is ignored.
    val value = raw?.trim() ?: return null
    // The regex allows exactly 3, 6 or 8 hex digits, so the substring and toInt calls below cannot
    // fail.
    if (!HexColor.matches(value)) return null
    var h = value.drop(1)
    // Short form doubles each digit and adds opaque alpha, so "#f0a" becomes "ff00aaff"; six
    // digits just gain "ff".
    if (h.length == 3) h = h.map { "$it$it" }.joinToString("") + "ff"
    else if (h.length == 6) h += "ff"
    // Pairs are read in RRGGBBAA order, so alpha comes from the last two digits, each as 0–255.
    return Color(
        red = h.substring(0, 2).toInt(16),
        green = h.substring(2, 4).toInt(16),
        blue = h.substring(4, 6).toInt(16),
        alpha = h.substring(6, 8).toInt(16),
    )
}

// ---- Fills ------------------------------------------------------------

private val GradientRegex =
    Regex("^(linear|radial|conic)-gradient\\(([^()]*)\\)$", RegexOption.IGNORE_CASE)

/**
 * A unit is required, so a bare "90" is not an angle; at most 4 integer and 3 decimal digits are
 * accepted.
 */
private val AngleRegex =
    Regex("^(-?\\d{1,4}(?:\\.\\d{1,3})?)(deg|grad|rad|turn)$", RegexOption.IGNORE_CASE)

/**
 * Converts to degrees: grad × 0.9, rad × 180/π, turn × 360, so "0.25turn" gives 90 and "100grad"
 * gives 90.
 */
private fun parseAngle(token: String): Float? {
    val match = AngleRegex.matchEntire(token.trim()) ?: return null
    val v = match.groupValues[1].toFloat()
    return when (match.groupValues[2].lowercase()) {
        "grad" -> v * 0.9f
        "rad" -> (v * 180f / Math.PI).toFloat()
        "deg" -> v
        else -> v * 360f // turn
    }
}

/**
 * Returns a fraction of the gradient: "25%" gives 0.25, and for conic "90deg" gives 0.25 of the
 * circle; anything else gives null, which the caller treats as a rejected fill. Out-of-range
 * values such as "-50%" survive here and are clamped later.
 */
private fun parsePosition(token: String, conic: Boolean): Float? = when {
    token.endsWith("%") -> token.dropLast(1).toFloatOrNull()?.div(100f)
    conic -> parseAngle(token)?.div(360f) // CSS：conic 的色标位置可为角度
    else -> null
}

/**
 * 纯色 / CSS 渐变 → SkinFill，解析不了返回 null。
 * 认 linear-gradient / radial-gradient，allowConic 时也认 conic-gradient；
 * 色标 2–12 个，#十六进制色，位置为 % 或 conic 角度。
 */
fun parseFill(raw: String?, allowConic: Boolean = false): SkinFill? {
    val css = raw?.trim() ?: return null
    // Inputs longer than 400 characters are rejected before any regex runs.
    if (css.length > 400) return null
    // A plain hex color is tried first and becomes a solid fill.
    parseCssColor(css)?.let { return SkinFill.Solid(it) }

    // The argument list may not hold parentheses, so nested functions such as rgb() fail the
    // match.
    val match = GradientRegex.matchEntire(css) ?: return null
    val kind = match.groupValues[1].lowercase()
    if (kind == "conic" && !allowConic) return null
    // 180° is the linear default (top to bottom); radial and conic start from 0.
    var angle = if (kind == "linear") 180f else 0f
    var from = 0f
    // A null position means none was written; it is filled in after the loop.
    val rawStops = ArrayList<Pair<Float?, Color>>()
    for ((i, arg) in match.groupValues[2].split(',').withIndex()) {
        val tokens = arg.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // An empty argument, such as the one left by a doubled comma, rejects the whole fill.
        if (tokens.isEmpty()) return null
        // For radial there is no special first-argument case, so a shape keyword fails the color
        // branch and rejects the fill.
        when {
            // linear 的方向（conic 的首项走下面的 from 分支，两者互斥）
            i == 0 && kind == "linear" && tokens.size == 1 && parseAngle(tokens[0]) != null ->
                angle = parseAngle(tokens[0])!!
            i == 0 && kind == "conic" && tokens.size == 2 &&
                tokens[0].equals("from", true) && parseAngle(tokens[1]) != null ->
                from = parseAngle(tokens[1])!!
            else -> {
                // Every other argument must start with a color; only the token right after it is
                // read as a position.
                val color = parseCssColor(tokens[0])
                // A hint that passes the check below adds nothing to rawStops, so it has no effect
                // on the result.
                if (color != null) {
                    if (tokens.size > 3) return null
                    val pos = tokens.getOrNull(1)
                        ?.let { parsePosition(it, kind == "conic") ?: return null }
                    rawStops += pos to color
                } else if (tokens.size != 1 || !tokens[0].endsWith("%")
                    || rawStops.isEmpty() || i >= match.groupValues[2].split(',').lastIndex
                ) {
                    return null // 单独 hint 只能夹在两枚色标中间
                }
            }
        }
    }
    // Only color stops count toward the 2–12 limit; hints do not.
    if (rawStops.size !in 2..12) return null
    // Missing positions are spread by index over the whole list, so three stops with none written
    // get 0, 0.5 and 1; written positions are clamped to 0..1 and never reordered.
    val stops = rawStops.mapIndexed { i, (pos, color) ->
        (pos ?: i.toFloat() / (rawStops.size - 1)).coerceIn(0f, 1f) to color
    }
    // Conic is only reached when allowConic was set.
    return when (kind) {
        "linear" -> SkinFill.Linear(angle, stops)
        "radial" -> SkinFill.Radial(stops)
        else -> SkinFill.Conic(from, stops)
    }
}

fun toBrush(fill: SkinFill): Brush = when (fill) {
    is SkinFill.Solid -> SolidColor(fill.color)
    is SkinFill.Linear -> CssLinearBrush(fill.angle, fill.stops)
    is SkinFill.Radial -> CssRadialBrush(fill.stops)
    is SkinFill.Conic -> CssConicBrush(fill.from, fill.stops)
}

/** 取中段色、alpha=1。 */
val SkinFill.middle: Color
    get() = when (this) {
        is SkinFill.Solid -> color
        is SkinFill.Linear -> stops[(stops.size - 1) / 2].second
        is SkinFill.Radial -> stops[(stops.size - 1) / 2].second
        is SkinFill.Conic -> stops[(stops.size - 1) / 2].second
    }.copy(alpha = 1f)

/**
 * True for linear, radial and conic fills.
 */
fun isGradient(fill: SkinFill) = fill !is SkinFill.Solid

// ---- JSON helpers -----------------------------------------------------

private fun JsonElement?.absent(): Boolean = this == null || this is JsonNull

/** 仅字符串原语。 */
private fun JsonElement?.string(): String? =
    (this as? JsonPrimitive)?.takeIf { it.isString }?.content

/** 仅非字符串的有限数值。 */
private fun JsonElement?.number(): Double? =
    (this as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
        ?.takeIf { !it.isInfinite() && !it.isNaN() }

/**
 * Bounds are inclusive; strings, NaN and infinities give null.
 */
private fun JsonElement?.inRange(min: Double, max: Double): Double? =
    number()?.takeIf { it in min..max }

/**
 * An empty object passes; any key outside the set fails.
 */
private fun JsonObject.onlyKnown(known: Set<String>): Boolean = keys.all { it in known }

/**
 * Only JSON strings are read, so a numeric color gives null.
 */
private fun readColor(element: JsonElement?): Color? = parseCssColor(element.string())

/** 按 step 取整。 */
private fun roundToStep(v: Double, step: Double): Double = Math.round(v / step) * step

/**
 * Invalid and UnknownField both collapse to null, so callers test for UnknownField before using
 * this.
 */
private fun <T> Read<T>.valueOrNull(): T? = if (this is Read.Ok) value else null

private val CORNERS = setOf("tl", "tr", "bl", "br")

// ---- Bubble -----------------------------------------------------------

private val BUBBLE_FIELDS = setOf(
    "version", "background", "text", "link", "border", "radius",
    "shadow", "animation", "pattern", "ornaments", "dark",
)
/**
 * Radius, animation, ornaments and version cannot be overridden in the dark half.
 */
private val BUBBLE_DARK_FIELDS =
    setOf("background", "text", "link", "border", "shadow", "pattern")
private val BORDER_FIELDS = setOf("color", "width")
private val PATTERN_FIELDS = setOf("key", "color", "opacity", "scale")
private val BUBBLE_ORNAMENT_FIELDS = setOf("key", "corner", "color", "size", "animated")

/**
 * Up to 3 integer and 2 decimal digits, with an optional px suffix that readLength requires for
 * non-zero values.
 */
private val LENGTH = Regex("^(-?\\d{1,3}(?:\\.\\d{1,2})?)(px)?$", RegexOption.IGNORE_CASE)

private val FRAME_FIELDS = setOf("version", "ring", "glow", "animation", "ornaments", "dark")
private val RING_FIELDS = setOf("background", "width", "gap")
private val GLOW_FIELDS = setOf("color", "blur")
private val FRAME_ORNAMENT_FIELDS = setOf("key", "position", "color", "size", "animated")
/**
 * The dark half of a frame may only override the ring background and the glow.
 */
private val FRAME_DARK_FIELDS = setOf("ring", "glow")
private val FRAME_DARK_RING_FIELDS = setOf("background")

/** 宽度为 0 时读成「无边框」。 */
private fun readBorder(element: JsonElement?): Read<Pair<Color, Float>?> {
    // A non-object is Invalid; an unknown key is UnknownField, which makes the caller reject the
    // whole skin.
    val obj = element as? JsonObject ?: return Read.Invalid
    if (!obj.onlyKnown(BORDER_FIELDS)) return Read.UnknownField
    val color = readColor(obj["color"]) ?: return Read.Invalid
    val width = obj["width"].inRange(0.0, 3.0) ?: return Read.Invalid
    // Width is rounded to 0.5: 1.3 gives 1.5, and 0.2 rounds to 0, which reads as no border.
    val w = roundToStep(width, 0.5).toFloat()
    return Read.Ok(if (w > 0f) color to w else null)
}

/** 非零长度必须带 px。 */
private fun readLength(token: String): Float? {
    val match = LENGTH.matchEntire(token) ?: return null
    val v = match.groupValues[1].toFloatOrNull() ?: return null
    // "0" is accepted without a unit, "4" is rejected and "4px" gives 4.
    return if (v == 0f || match.groupValues[2].isNotEmpty()) v else null
}

/** CSS box-shadow，最多两层：x y blur [spread] color。 */
private fun readShadow(element: JsonElement?): List<SkinShadow>? {
    // Returns null for anything invalid; callers then use an empty list or the base shadows.
    val css = element.string() ?: return null
    if (css.length > 160) return null
    val layers = css.split(',')
    // Colors are hex only, so a comma can only separate layers.
    if (layers.size > 2) return null
    return layers.map { layer ->
        val tokens = layer.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Either x y blur color or x y blur spread color, with the color always last.
        if (tokens.size != 4 && tokens.size != 5) return null
        val color = parseCssColor(tokens.last()) ?: return null
        val x = readLength(tokens[0]) ?: return null
        val y = readLength(tokens[1]) ?: return null
        val blur = readLength(tokens[2]) ?: return null
        val spread = if (tokens.size == 5) readLength(tokens[3]) ?: return null else 0f
        // A negative blur rejects the layer, while other values are clamped: an x of 20px becomes
        // 16.
        if (blur < 0f) return null
        SkinShadow(
            x.coerceIn(-16f, 16f),
            y.coerceIn(-16f, 16f),
            blur.coerceIn(0f, 32f),
            spread.coerceIn(-6f, 6f),
            color,
        )
    }
}

/** 未知图案 key 或不透明度为 0 时读成「无图案」。 */
private fun readPattern(element: JsonElement?): Read<SkinPattern?> {
    val obj = element as? JsonObject ?: return Read.Invalid
    if (!obj.onlyKnown(PATTERN_FIELDS)) return Read.UnknownField
    val key = obj["key"].string() ?: return Read.Invalid
    // An unknown key yields no pattern without checking the remaining fields.
    if (key !in PatternKeys) return Read.Ok(null)
    val color = readColor(obj["color"]) ?: return Read.Invalid
    // Opacity defaults to 0.18 within 0..0.6; scale defaults to 1.0 within 0.5..2.
    val opacity = if (obj["opacity"].absent()) 0.18
    else obj["opacity"].inRange(0.0, 0.6) ?: return Read.Invalid
    val scale = if (obj["scale"].absent()) 1.0
    else obj["scale"].inRange(0.5, 2.0) ?: return Read.Invalid
    // Zero opacity still had to pass validation and then reads as no pattern.
    if (opacity == 0.0) return Read.Ok(null)
    // Opacity is rounded to 0.001 and scale to 0.01.
    return Read.Ok(SkinPattern(key, color, roundToStep(opacity, 0.001).toFloat(), roundToStep(scale, 0.01).toFloat()))
}

/** 非法条目跳过；同一角只留第一枚。 */
private fun readBubbleOrnaments(element: JsonElement?): Read<List<BubbleOrnament>> {
    val array = element as? JsonArray ?: return Read.Invalid
    // More than two entries rejects the list as a whole, not just the extras.
    if (array.size > 2) return Read.Invalid
    val ornaments = ArrayList<BubbleOrnament>()
    for (item in array) {
        // Non-object items are skipped, but an unknown key in any object item fails the whole
        // skin.
        val obj = item as? JsonObject ?: continue
        if (!obj.onlyKnown(BUBBLE_ORNAMENT_FIELDS)) return Read.UnknownField
        val key = obj["key"].string()?.takeIf { it in BubbleOrnamentKeys } ?: continue
        val corner = obj["corner"].string()?.takeIf { it in CORNERS } ?: continue
        val color = readColor(obj["color"]) ?: continue
        // Size defaults to 18; a value outside 10..28 drops the entry.
        val size = if (obj["size"].absent()) 18.0 else obj["size"].inRange(10.0, 28.0) ?: continue
        // The duplicate check runs after validation, so an invalid entry never claims its corner.
        if (ornaments.any { it.corner == corner }) continue
        // Only a JSON boolean true counts; the string "true" gives false.
        val animated = (obj["animated"] as? JsonPrimitive)?.takeIf { !it.isString }?.content == "true"
        ornaments += BubbleOrnament(key, corner, color, size.roundToInt(), animated)
    }
    return Read.Ok(ornaments)
}

fun parseBubbleSkin(style: JsonElement?): BubbleSkin? {
    val obj = style as? JsonObject ?: return null
    // The version must be the number 1; the string "1" fails.
    if (obj["version"].number() != 1.0 || !obj.onlyKnown(BUBBLE_FIELDS)) return null
    // Background and text are required; conic fills are not allowed for bubbles.
    val fill = parseFill(obj["background"].string()) ?: return null
    val text = readColor(obj["text"]) ?: return null

    // A missing or null key reads as Ok, so absence never rejects the skin.
    val borderRead = if (obj["border"].absent()) Read.Ok(null) else readBorder(obj["border"])
    val patternRead = if (obj["pattern"].absent()) Read.Ok(null) else readPattern(obj["pattern"])
    val ornamentsRead =
        if (obj["ornaments"].absent()) Read.Ok(emptyList()) else readBubbleOrnaments(obj["ornaments"])
    // UnknownField anywhere rejects the skin, while Invalid parts drop through valueOrNull to no
    // border, no pattern or no ornaments.
    if (borderRead is Read.UnknownField || patternRead is Read.UnknownField ||
        ornamentsRead is Read.UnknownField
    ) return null

    // An invalid shadow gives null and ends up as an empty list, the same as an absent one.
    val shadows = if (obj["shadow"].absent()) null else readShadow(obj["shadow"])
    // Link falls back to the text color.
    val base = SkinPaint(
        fill,
        text,
        readColor(obj["link"]) ?: text,
        borderRead.valueOrNull(),
        shadows ?: emptyList(),
        patternRead.valueOrNull(),
    )

    // A dark value that is not an object is ignored, and the base paint serves both modes.
    val dark = obj["dark"] as? JsonObject
    val darkPaint = if (dark != null) {
        if (!dark.onlyKnown(BUBBLE_DARK_FIELDS)) return null
        // A present but invalid value stays null here; the check below tells it apart from an
        // absent one by testing the key again.
        val darkFill = if (dark["background"].absent()) null else parseFill(dark["background"].string())
        val darkText = if (dark["text"].absent()) null else readColor(dark["text"])
        val darkLink = if (dark["link"].absent()) null else readColor(dark["link"])
        val darkShadows = if (dark["shadow"].absent()) null else readShadow(dark["shadow"])
        val darkBorder = if (dark["border"].absent()) null else readBorder(dark["border"])
        val darkPattern = if (dark["pattern"].absent()) null else readPattern(dark["pattern"])
        if (darkBorder is Read.UnknownField || darkPattern is Read.UnknownField) return null
        // Every present dark entry must be valid; one bad entry reverts the whole dark half to
        // base.
        if ((dark["background"].absent() || darkFill != null) &&
            (dark["text"].absent() || darkText != null) &&
            (dark["link"].absent() || darkLink != null) &&
            (dark["shadow"].absent() || darkShadows != null) &&
            darkBorder !is Read.Invalid && darkPattern !is Read.Invalid
        ) {
            // 暗色改了底或字色却没给链接色时，链接跟随字色
            val recolored = darkFill != null || darkText != null
            // A dark border or pattern that reads as Ok(null) removes the base one, while an
            // absent key inherits it. Example: with base link red and dark text white but no dark
            // link, the link becomes white.
            SkinPaint(
                darkFill ?: base.fill,
                darkText ?: base.text,
                darkLink ?: if (recolored) darkText ?: base.text else base.link,
                if (darkBorder is Read.Ok) darkBorder.value else base.border,
                darkShadows ?: base.shadows,
                if (darkPattern is Read.Ok) darkPattern.value else base.pattern,
            )
        } else {
            base // 暗色半区任一项非法 → 整个 dark 被拒，回退基础
        }
    } else {
        base
    }

    // A radius outside 4..22 or a missing one gives null, and SkinBubble then uses its
    // fallbackRadius.
    val radius = obj["radius"].inRange(4.0, 22.0)?.roundToInt()
    // A missing or unknown animation name means none.
    val animation = when (obj["animation"].string()) {
        "flow" -> BubbleAnimation.Flow
        "scan" -> BubbleAnimation.Scan
        "breathe" -> BubbleAnimation.Breathe
        "shimmer" -> BubbleAnimation.Shimmer
        else -> BubbleAnimation.None
    }
    // An Invalid ornament list gives no ornaments.
    return BubbleSkin(base, darkPaint, radius, animation, ornamentsRead.valueOrNull() ?: emptyList())
}

// ---- Avatar frame -----------------------------------------------------

/** position → 顺时针角度（度，0° = 上）。 */
private val POSITION_ANGLE = mapOf(
    "top" to 0f, "tr" to 45f, "right" to 90f, "br" to 135f,
    "bottom" to 180f, "bl" to 225f, "left" to 270f, "tl" to 315f,
)

/**
 * Per-key tuning used by buildPieces and placePiece: pair is the angular offset for two mirrored
 * pieces, turn selects the rotation rule in turnOf, lift pushes the piece outward by size × lift,
 * scale multiplies the size, and halfX/halfY are half extents as fractions of the scaled size.
 */
private val FRAME_LAYOUT: Map<String, FrameLayout> = mapOf(
    "crown" to FrameLayout(turn = "out", lift = 0.20f, scale = 0.44f, halfX = 0.36f),
    "cat_ears" to FrameLayout(pair = 33f, back = true, turn = "out", lift = 0.20f, scale = 0.40f, halfX = 0.46f),
    "horns" to FrameLayout(pair = 37f, back = true, turn = "out", lift = 0.22f, scale = 0.36f, halfX = 0.46f),
    "wings" to FrameLayout(pair = 90f, back = true, lift = 0.26f, scale = 0.48f, halfX = 0.40f),
    "laurel" to FrameLayout(pair = 27f, turn = "hug", lift = -0.04f, scale = 0.44f, halfX = 0.30f),
    "halo" to FrameLayout(turn = "out", lift = 0.24f, scale = 0.46f, halfX = 0.20f),
    "bow" to FrameLayout(turn = "hug", lift = 0.02f, scale = 0.46f, halfX = 0.34f),
    "headphones" to FrameLayout(turn = "out", lift = -0.38f, scale = 0.50f, halfX = 0.42f, halfY = 1.55f),
    "flame" to FrameLayout(turn = "out", lift = 0.42f, scale = 0.48f, halfX = 0.46f),
)
/**
 * Used for keys missing from FRAME_LAYOUT.
 */
private val DEFAULT_FRAME_LAYOUT = FrameLayout()

/** 模糊为 0 时读成「无光晕」。 */
private fun readGlow(element: JsonElement?, fallbackBlur: Float): Read<Pair<Color, Float>?> {
    // A missing blur uses fallbackBlur; a given one must lie in 0..16.
    val obj = element as? JsonObject ?: return Read.Invalid
    if (!obj.onlyKnown(GLOW_FIELDS)) return Read.UnknownField
    val color = readColor(obj["color"]) ?: return Read.Invalid
    val blur = if (obj["blur"].absent()) fallbackBlur.toDouble()
    else obj["blur"].inRange(0.0, 16.0) ?: return Read.Invalid
    // A blur of 0 reads as no glow; otherwise it is rounded to 0.1.
    return Read.Ok(if (blur != 0.0) color to roundToStep(blur, 0.1).toFloat() else null)
}

/** 非法条目跳过；同一位置只留第一枚。 */
private fun readFrameOrnaments(element: JsonElement?): Read<List<FrameOrnamentEntry>> {
    val array = element as? JsonArray ?: return Read.Invalid
    // More than three entries rejects the list; entries are otherwise skipped or kept by the same
    // rules as bubble ornaments.
    if (array.size > 3) return Read.Invalid
    val ornaments = ArrayList<FrameOrnamentEntry>()
    for (item in array) {
        val obj = item as? JsonObject ?: continue
        if (!obj.onlyKnown(FRAME_ORNAMENT_FIELDS)) return Read.UnknownField
        val key = obj["key"].string()
            ?.takeIf { it in BubbleOrnamentKeys || it in FrameOnlyOrnamentKeys } ?: continue
        // The position must be one of the eight POSITION_ANGLE keys.
        val position = obj["position"].string()?.takeIf { POSITION_ANGLE.containsKey(it) } ?: continue
        val color = readColor(obj["color"]) ?: continue
        val size = if (obj["size"].absent()) 18.0 else obj["size"].inRange(10.0, 28.0) ?: continue
        if (ornaments.any { it.position == position }) continue
        val animated = (obj["animated"] as? JsonPrimitive)?.takeIf { !it.isString }?.content == "true"
        ornaments += FrameOrnamentEntry(key, position, color, size.roundToInt(), animated)
    }
    return Read.Ok(ornaments)
}

/** 挂件外缘最多伸出头像半径之外的距离。 */
private const val MAX_OVERHANG = 11f

private const val ORNAMENT_FREE_SPACE = 3f

/**
 * 把挂件放到 angle 方向、距中心 natural 处；若挂件外缘会超出
 * FRAME_RADIUS + MAX_OVERHANG，就向内收。位置按 40 的方框归一化。
 */
private fun placePiece(
    entry: FrameOrnamentEntry,
    angle: Float,
    turn: Float,
    mirror: Boolean,
    natural: Float,
    layout: FrameLayout,
): FramePiece {
    // Angle is clockwise from the top, so the final x is 0.5 + sin·dist/40 and y is 0.5 −
    // cos·dist/40, with y growing downward.
    val rad = Math.toRadians(angle.toDouble())
    val sinA = sin(rad).toFloat()
    val cosA = cos(rad).toFloat()
    val turnRad = Math.toRadians(turn.toDouble())
    val size = entry.size * layout.scale
    // 旋转后挂件在水平 / 竖直方向上的半宽
    val halfW = (layout.halfX * abs(cos(turnRad)) + layout.halfY * abs(sin(turnRad))).toFloat() * size
    val halfH = (layout.halfX * abs(sin(turnRad)) + layout.halfY * abs(cos(turnRad))).toFloat() * size
    // Example: at 90° with natural 30 and halfW 5, reach becomes (20 + 11 − 5)/1 = 26, so x = 0.5
    // + 26/40 = 1.15.
    var reach = natural
    // The limit is skipped when the sine is near zero, where dividing would give an oversized
    // bound.
    if (abs(sinA) > 0.05f) reach = min(reach, (FRAME_RADIUS + MAX_OVERHANG - halfW) / abs(sinA))
    // Distance never goes below 0, even when a large piece leaves a negative bound.
    val dist = max(
        0f,
        if (abs(cosA) > 0.05f) min(reach, (FRAME_RADIUS + MAX_OVERHANG - halfH) / abs(cosA)) else reach,
    )
    return FramePiece(
        entry.key, entry.color, entry.animated, layout.back,
        sinA * dist / 40f + 0.5f,
        0.5f - dist * cosA / 40f,
        size, turn, mirror,
    )
}

/**
 * Wings open ±64° for top positions, ±112° for bottom ones and ±90° for the sides.
 */
private fun wingAngle(position: String): Float = when (position) {
    "tl", "tr", "top" -> 64f
    "bottom", "bl", "br" -> 112f
    else -> 90f // left / right：横向双翼
}

private fun buildPieces(
    ornaments: List<FrameOrnamentEntry>,
    ring: Float,
    gap: Float,
): List<FramePiece> {
    // Example: with ring 4 and gap 1, freeEdge is 21, ringOuter 25 and contact 23.
    val freeEdge = gap + FRAME_RADIUS // 环内缘到中心的距离
    val ringOuter = freeEdge + ring
    val contact = freeEdge + ring / 2f // 环中线

    val pieces = ArrayList<FramePiece>()
    for (entry in ornaments) {
        val spec = FRAME_LAYOUT[entry.key] ?: DEFAULT_FRAME_LAYOUT
        // 有 lift 的挂件从环外缘再外推 size × lift；否则落在环中线
        val base = spec.lift?.let { entry.size * it + ringOuter } ?: contact
        val baseAngle = POSITION_ANGLE.getValue(entry.position)

        // For wings the position only picks the opening angle; rise gives turns of −13° at 64° and
        // +11° at 112°, and the second wing is mirrored with both angle and turn negated.
        if (entry.key == "wings") {
            val wing = wingAngle(entry.position)
            val rise = (wing - 90f) * 0.5f
            pieces += placePiece(entry, wing, rise, false, base, spec)
            pieces += placePiece(entry, -wing, -rise, true, base, spec)
            continue
        }

        val pair = spec.pair
        if (pair != null) {
            // With hug the pair swaps sides: laurel at the top gets −27° for the left piece and
            // 27° for the right one.
            val spread = if (spec.turn == "hug") -1f else 1f
            val left = baseAngle + spread * pair
            val right = baseAngle - spread * pair
            pieces += placePiece(entry, left, turnOf(spec, entry, left), false, base, spec)
            pieces += placePiece(entry, right, turnOf(spec, entry, right), true, base, spec)
        } else {
            pieces += placePiece(entry, baseAngle, turnOf(spec, entry, baseAngle), false, base, spec)
        }
    }
    return pieces
}

/**
 * Hug points the piece along its angle and flips it half a turn, except a bow on the upper half:
 * laurel at 27° turns −153°, and a bow at 0° stays 0°. Out always turns paired pieces, but turns a
 * single piece only within 100° of the top, so a crown at 180° gets 0°.
 */
private fun turnOf(spec: FrameLayout, entry: FrameOrnamentEntry, point: Float): Float = when {
    spec.turn == "hug" -> {
        var turn = normalize(point)
        // 蝴蝶结在上半圈保持正向，其余情况翻转半圈
        if (entry.key != "bow" || abs(turn) > 90f) turn = normalize(point - 180f)
        turn
    }
    spec.turn == "out" && (spec.pair != null || abs(normalize(point)) <= 100f) ->
        normalize(point)
    else -> 0f
}

/** 归一到 (-180, 180]。 */
private fun normalize(degrees: Float): Float {
    // Kotlin's % keeps the dividend's sign, so −190 gives −190 and then 170; both 540 and −180 end
    // at 180.
    var d = degrees % 360f
    if (d < 0) d += 360f
    return if (d > 180f) d - 360f else d
}

/** 缺省 glow：环中段色（alpha 0.6）+ 8 模糊。 */
private fun fallbackGlow(fill: SkinFill): Pair<Color, Float> = fill.middle.copy(alpha = 0.6f) to 8f

fun parseAvatarFrame(style: JsonElement?): AvatarFrame? {
    val obj = style as? JsonObject ?: return null
    // The same version rule as bubbles; the ring object is required.
    if (obj["version"].number() != 1.0 || !obj.onlyKnown(FRAME_FIELDS)) return null
    val ringObj = obj["ring"] as? JsonObject ?: return null
    if (!ringObj.onlyKnown(RING_FIELDS)) return null

    // Conic fills are allowed for rings; width must lie in 2..6 and is rounded to 0.5.
    val ringFill = parseFill(ringObj["background"].string(), allowConic = true) ?: return null
    val ringWidth = ringObj["width"].inRange(2.0, 6.0)?.let { roundToStep(it, 0.5).toFloat() } ?: return null
    // An invalid or missing gap is silently 0 rather than a rejection.
    val gap = ringObj["gap"].inRange(0.0, 3.0)?.let { roundToStep(it, 0.5).toFloat() } ?: 0f

    val rawGlow = obj["glow"]
    val glowRead = if (rawGlow.absent()) Read.Ok(null) else readGlow(rawGlow, 8f)
    val rawOrnaments = obj["ornaments"]
    val ornamentsRead = if (rawOrnaments.absent()) Read.Ok(emptyList()) else readFrameOrnaments(rawOrnaments)
    // UnknownField rejects the frame, while an Invalid glow or ornament list is dropped.
    if (glowRead is Read.UnknownField || ornamentsRead is Read.UnknownField) return null
    val animation = when (obj["animation"].string()) {
        "shimmer" -> FrameAnimation.Shimmer
        "pulse" -> FrameAnimation.Pulse
        "flicker" -> FrameAnimation.Flicker
        "spin" -> FrameAnimation.Spin
        else -> FrameAnimation.None
    }

    val baseGlow = glowRead.valueOrNull()
    // Without a usable glow, only the pulse animation gets the fallback glow; a blur of 0 also
    // reads as none here.
    val base = FramePaint(ringFill, baseGlow ?: if (animation == FrameAnimation.Pulse) fallbackGlow(ringFill) else null)

    val dark = obj["dark"] as? JsonObject
    val darkPaint = if (dark != null) {
        // Unknown keys in the dark half, or in its ring, reject the whole frame.
        if (!dark.onlyKnown(FRAME_DARK_FIELDS)) return null
        val darkRingRaw = dark["ring"]
        var darkRing: SkinFill? = null
        var darkInvalid = false
        if (!darkRingRaw.absent()) {
            val darkRingObj = darkRingRaw as? JsonObject
            // A ring value that is not an object counts as invalid and reverts dark to base.
            if (darkRingObj == null) darkInvalid = true else {
                if (!darkRingObj.onlyKnown(FRAME_DARK_RING_FIELDS)) return null
                // A ring object without a background inherits the base fill.
                if (!darkRingObj["background"].absent()) {
                    darkRing = parseFill(darkRingObj["background"].string(), allowConic = true)
                    if (darkRing == null) darkInvalid = true
                }
            }
        }
        // A dark glow without a blur inherits the base blur, or 8 when the base has no glow.
        val darkGlowRead = if (dark["glow"].absent()) null
        else readGlow(dark["glow"], baseGlow?.second ?: 8f)
        if (darkGlowRead is Read.UnknownField) return null
        if (darkInvalid || darkGlowRead is Read.Invalid) {
            base // 暗色半区任一项非法 → 整个 dark 被拒，回退基础
        } else {
            val fill = darkRing ?: base.fill
            // 未写 glow 继承基础；读成「无光晕」时 pulse 仍用缺省光晕
            val glow = if (darkGlowRead == null) {
                // The pulse fallback takes its color from the dark fill, not the base one.
                baseGlow ?: if (animation == FrameAnimation.Pulse) fallbackGlow(fill) else null
            } else {
                darkGlowRead.valueOrNull() ?: if (animation == FrameAnimation.Pulse) fallbackGlow(fill) else null
            }
            FramePaint(fill, glow)
        }
    } else {
        base
    }

    val ornaments = ornamentsRead.valueOrNull() ?: emptyList()
    // The pieces are computed from the base ring width and gap and are shared by both modes.
    return AvatarFrame(base, darkPaint, ringWidth, gap, animation, buildPieces(ornaments, ringWidth, gap))
}

// ---- Stage thumbnails — 把壳画到聊天原语上 ------------------------------

@Composable
fun SkinBubble(
    skin: BubbleSkin?,
    text: String,
    modifier: Modifier = Modifier,
    fallbackRadius: Int = 14,
    /** 动画相位，传给 bubbleSkin。 */
    phase: Long = 0L,
) {
    val colors = KcTheme.colors
    // The skin's radius wins, and fallbackRadius covers a missing skin or radius.
    val r = skin?.radius ?: fallbackRadius
    // The top-end corner stays at 4dp whatever the radius.
    val shape = RoundedCornerShape(
        topStart = r.dp, topEnd = 4.dp, bottomEnd = r.dp, bottomStart = r.dp,
    )
    val paint = skin?.paint(colors.isDark)
    // If there is no skin, or it yields no paint, a plain theme bubble is drawn instead.
    val surface = if (skin != null && paint != null)
        modifier.bubbleSkin(skin, paint, shape, phase)
    else
        modifier.clip(shape).background(colors.bubbleOut)
    Box(modifier = surface.padding(horizontal = 12.dp, vertical = 8.dp)) {
        // Text uses the paint's color when there is one, otherwise the theme's onFill color.
        Text(text = text, color = paint?.text ?: colors.onFill, fontSize = 14.sp, fontFamily = rememberSkinFontFamily(skin?.font))
    }
}

/** 聊天背景条 + 一对收/发气泡，发出的一条套用解析出的气泡皮肤。 */
@Composable
fun BubbleStage(
    style: JsonElement?,
    previewText: String,
    modifier: Modifier = Modifier,
    font: JsonElement? = null,
) {
    val colors = KcTheme.colors
    // Parsing is redone only when the style or font JSON changes.
    val skin = remember(style, font) {
        parseBubbleSkin(style)?.withFont(readSkinFont(font))
    }
    val text = previewText.ifBlank { DefaultPreviewText }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.chat)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The incoming bubble always uses plain theme colors for contrast with the skinned one.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(colors.bubbleIn)
                .border(1.dp, colors.border, RoundedCornerShape(14.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(text, color = colors.text, fontSize = 14.sp)
            }
        }
        // The outgoing bubble is right-aligned and carries the parsed skin.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            SkinBubble(skin, text)
        }
    }
}

/** 中性头像（取 label 首字）套上解析出的头像框；解析失败就只画头像。 */
@Composable
fun FrameStage(style: JsonElement?, label: String, modifier: Modifier = Modifier) {
    val colors = KcTheme.colors
    // Parsing is redone only when the style JSON changes.
    val frame = remember(style) { parseAvatarFrame(style) }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.chat)
            .padding(22.dp),
        contentAlignment = Alignment.Center,
    ) {
        val disc = Modifier.size(64.dp)
        // The frame decoration wraps the 64dp disc only when parsing succeeded.
        val framed = if (frame != null) disc.frameDecor(frame, false) else disc
        Box(modifier = framed) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(colors.fill),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the first character of the label, or "我" when it is blank.
                Text(text = label.take(1).ifBlank { "我" }, color = colors.onFill, fontSize = 20.sp)
            }
        }
    }
}

/** 商品样式能否解析出可渲染的头像框或气泡皮肤。 */
fun canRender(item: ShopItem): Boolean =
    if (item.category == "frame") parseAvatarFrame(item.style) != null
    else parseBubbleSkin(item.style) != null
