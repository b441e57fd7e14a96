/*
 * Turns a block Spec into a BlockLayout and draws block outlines from it. kidsOf measures each
 * part into a Kid with a width and height. layoutSpec places the kids left to right with margins
 * and minimum offsets, then emits positioned Items, recursing for embedded booleans and for
 * C-block inner stacks. lerpLayout and sameStructure pair two layouts item by item so a layout
 * change can be tweened. The Path helpers trace outlines from a layout's w, body, line0 and
 * armTop, and outlineShape merges the block outline with the shapes of its inputs.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import kotlin.math.floor

/** Block geometry: measures a [Spec] and flattens it into a [BlockLayout]. */

private const val LABEL_SIZE = 16f
/**
 * Offset from an input's vertical centre to its text baseline: the text y is the input top plus 16
 * plus 6.1, minus the label's first baseline.
 */
private const val BASELINE_FROM_CENTER = 6.1f

/** Text colour of literal inputs. */
const val LITERAL_COLOR = 0xFF575E75

/**
 * Every label, pill and dropdown text is measured with this one style, so the measured widths line
 * up with the widths used in kidsOf.
 */
private val labelStyle = TextStyle(fontSize = LABEL_SIZE.sp, fontWeight = FontWeight.Medium)
/**
 * Measuring at density 1 and font scale 1 makes 16sp measure as 16 units, so every width here is
 * in the same unscaled units as the hard-coded geometry.
 */
private val unitDensity = Density(density = 1f, fontScale = 1f)

/** Measures a single-line label with the shared block text style. */
fun TextMeasurer.blockText(text: String): TextLayoutResult =
    measure(
        text = AnnotatedString(text), style = labelStyle,
        softWrap = false, maxLines = 1, density = unitDensity,
    )

/** Ink advance of a single-line label. */
private fun textWidth(t: TextLayoutResult): Float =
    if (t.layoutInput.text.isEmpty()) 0f
    else t.getLineRight(0) - t.getLineLeft(0)

/**
 * Hat is not counted as a command here, so it keeps the 32 base line height and skips the 48
 * minimum argument offset; it gets its own minimum width of 100 later.
 */
private fun isCommand(s: BlockShape) =
    s == BlockShape.Stack || s == BlockShape.Cap ||
        s == BlockShape.CBlock || s == BlockShape.CBlockFinal

/** Horizontal padding between a block's edge and its first/last kid. */
private fun hpad(shape: BlockShape, k: Kid): Float = when (shape) {
    // Padding depends on the kid at that edge: a boolean whose first or last kid is a label gets
    // 20, a flag or icon 24, and anything else 8.
    BlockShape.Boolean -> when (k.type) {
        KidType.Label, KidType.Drop, KidType.Str -> 20f
        KidType.Flag, KidType.Icon -> 24f
        else -> 8f
    }
    // For example, a reporter ending in a string pill gets only 4 on that side, while one ending
    // in a nested boolean gets 12.
    BlockShape.Reporter -> when (k.type) {
        KidType.Label, KidType.Drop, KidType.BoolSlot, KidType.Bool -> 12f
        KidType.Flag, KidType.Icon -> 16f
        KidType.Str -> 4f
        else -> 8f
    }
    else -> 8f
}

/**
 * Two adjacent labels sit 4.447998 apart; any other pair of neighbours sits 8 apart.
 */
private fun margin(a: Kid, b: Kid): Float =
    if (a.isLabel && b.isLabel) 4.447998f else 8f

/**
 * Produces one Kid per part, except ExtIcon, which adds an icon followed by a 1-wide separator
 * line; heights are fixed per type, and x is filled in later by layoutSpec.
 */
private fun kidsOf(spec: Spec, tm: TextMeasurer): List<Kid> {
    val out = mutableListOf<Kid>()
    for (p in spec.parts) when (p) {
        is Part.Label -> {
            val t = tm.blockText(p.text)
            out += Kid(KidType.Label, w = textWidth(t), h = 12f, label = t, text = p.text)
        }
        Part.Flag -> out += Kid(KidType.Flag, w = 20f, h = 21f)
        Part.ExtIcon -> {
            out += Kid(KidType.Icon, w = 40f, h = 40f)
            out += Kid(KidType.Line, w = 1f, h = 40f)
        }
        is Part.Str -> {
            val t = tm.blockText(p.text)
            val w = textWidth(t)
            // pads a pill to 40px while the label is narrower than 18px.
            val pad = if (w >= 18f) 11f else (40f - w) / 2f
            // Example: a 10-wide label gives pad 15 and a 40-wide pill; a 30-wide label gives pad
            // 11 and a 52-wide pill.
            out += Kid(KidType.Str, w = w + pad * 2, h = 32f, label = t, text = p.text)
        }
        is Part.Drop -> {
            val t = tm.blockText(p.text)
            // The extra 42 holds the 11 text inset on the left plus room for the arrow, which is
            // drawn 24 in from the right edge.
            out += Kid(KidType.Drop, w = textWidth(t) + 42f, h = 32f, label = t, text = p.text)
        }
        Part.BoolSlot -> out += Kid(KidType.BoolSlot, w = 48f, h = 32f)
        is Part.Bool -> {
            // A nested boolean is laid out recursively as a Boolean shape, passing tinted down;
            // its total body height becomes this kid's height.
            val sub = layoutSpec(
                Spec(BlockShape.Boolean, p.cat, p.parts),
                tm, p.tinted,
            )
            out += Kid(KidType.Bool, w = sub.w, h = sub.body, sub = sub)
        }
    }
    return out
}

/** Flatten one spec into items positioned relative to the block's origin (0,0). */
fun layoutSpec(spec: Spec, tm: TextMeasurer, tinted: Boolean = false): BlockLayout {
    val shape = spec.shape
    val kids = kidsOf(spec, tm)
    val command = isCommand(shape)
    val radius = 4f
    val notch = 4f
    // Hats reserve 24 above the content line for the curved cap and 8 below; every other shape
    // uses 4 on both sides.
    val pt = if (shape == BlockShape.Hat) 24f else notch
    val pb = if (shape == BlockShape.Hat) 8f else notch
    // With a stack's leading padding of 8 this is 40, so after padLeft is added the first
    // non-label input starts at least 48 from the block's left edge.
    val min1Arg = if (kids.isNotEmpty()) 48f - hpad(shape, kids[0]) else 48f

    var x = 0f
    // Line height starts at 40 for command blocks and 32 otherwise, and grows to the tallest
    // non-label kid.
    var dlH = if (command) 40f else 32f
    var prev: Kid? = null
    for ((i, k) in kids.withIndex()) {
        if (prev != null) x += margin(prev, k)
        if (command && !k.isLabel && !k.isIcon && x < min1Arg) x = min1Arg
        // A leading icon in a command block forces a line of at least 48 (the 40 icon plus 8).
        if (k.isIcon && i == 0 && command) dlH = maxOf(dlH, k.h + 8f)
        k.x = x
        x += k.w
        if (!k.isLabel) dlH = maxOf(dlH, k.h)
        prev = k
    }
    // Example: a stack block holding only labels is 4 + 40 + 4 = 48 tall.
    val height = pt + dlH + pb
    var padLeft = if (kids.isNotEmpty()) hpad(shape, kids.first()) else 0f
    val padRight = if (kids.isNotEmpty()) hpad(shape, kids.last()) else 0f
    val contentW = x + padLeft + padRight
    val isC = shape == BlockShape.CBlock || shape == BlockShape.CBlockFinal
    val minW = when {
        isC -> 160f
        shape == BlockShape.Hat -> 100f
        command -> 64f
        shape == BlockShape.Reporter -> 48f
        else -> 0f
    }
    var width = maxOf(minW, contentW)
    // reporters center their content within the minimum width
    if (shape == BlockShape.Reporter) padLeft += (width - contentW) / 2f

    val items = ArrayList<Item>()
    // Both stay 0 for blocks that are not C blocks, so armTop is 0 for them.
    var armInnerH = 0f
    var headerH = 0f

    for (k in kids) {
        val a = padLeft + k.x
        // b centres the kid vertically in the band between the top and bottom paddings.
        val b = pt + (height - k.h - pt - pb) / 2f
        when (k.type) {
            KidType.Line -> items += Item(
                ItemKind.VLine, a, floor(b), 1f, 40f,
                stroke = spec.cat.stroke,
            )
            KidType.Flag -> items += Item(
                ItemKind.Flag, a, floor(b - 1f), 20f, 21f,
            )
            KidType.Icon -> {
                // Command blocks centre the 40 icon in the full height; other shapes inset it by
                // the corner radius.
                val oy = if (command) (height - 40f) / 2f else radius
                items += Item(ItemKind.Icon, a, oy, 40f, 40f)
            }
            KidType.Label -> {
                val label = k.label!!
                // Puts the label's first baseline 13.1 below the floored top of its 12-high box.
                val y = floor(b - 1f) + 13.1f - label.firstBaseline
                items += Item(
                    kind = ItemKind.Text, x = a, y = y, w = k.w, h = 0f,
                    fill = Color.White, text = k.text, layout = label,
                )
            }
            KidType.Str -> {
                val oy = floor(b)
                val label = k.label!!
                // pads a pill to 40px when the label is narrower than 18px
                val labelW = textWidth(label)
                // Recomputes the same padding as kidsOf so the text inset matches the pill width
                // built there.
                val xPadStr = if (labelW >= 18f) 11f else (40f - labelW) / 2f
                items += Item(
                    ItemKind.Pill, a, oy, k.w, 32f, fill = Color.White,
                    stroke = spec.cat.inputStroke, tinted = tinted,
                )
                val y = oy + 16f + BASELINE_FROM_CENTER - label.firstBaseline
                items += Item(
                    kind = ItemKind.Text, x = a + xPadStr, y = y, w = labelW, h = 0f,
                    fill = Color(LITERAL_COLOR), text = k.text, layout = label,
                )
            }
            KidType.Drop -> {
                val oy = floor(b)
                val label = k.label!!
                items += Item(
                    ItemKind.Drop, a, oy, k.w, 32f,
                    fill = spec.cat.dropFill, stroke = spec.cat.dropStroke,
                )
                val y = oy + 16f + BASELINE_FROM_CENTER - label.firstBaseline
                items += Item(
                    kind = ItemKind.Text, x = a + 11f, y = y, w = k.w - 42f, h = 0f,
                    fill = Color.White, text = k.text, layout = label,
                )
                // Only the arrow's position is given; it sits 24 in from the dropdown's right
                // edge.
                items += Item(ItemKind.Arrow, a + k.w - 24f, oy + 12.850511f)
            }
            KidType.BoolSlot -> items += Item(
                kind = ItemKind.HexSlot, x = a, y = floor(b), w = 48f, h = 32f, fill = spec.cat.stroke,
            )
            KidType.Bool -> {
                val sub = k.sub!!
                val oy = floor(b)
                // The hex is marked tinted if any item inside the nested boolean is tinted.
                val tnt = sub.items.any { it.tinted }
                items += Item(
                    kind = ItemKind.Hex, x = a, y = oy, w = sub.w, h = sub.body,
                    fill = sub.cat.fill, stroke = sub.cat.stroke, tinted = tnt,
                )
                // Nested items are shifted into this block's coordinates and appended after their
                // Hex item.
                for (it in sub.items) items += it.copy(x = it.x + a, y = it.y + oy)
            }
        }
    }

    var finalH = height
    if (isC) {
        // C blocks: inner stack below the header, then the arm and the bottom bar
        val innerSpecs = spec.inner
        // Inner stacks are laid out recursively without tint.
        val inner = innerSpecs.map { layoutSpec(it, tm) }
        // Example: with no inner blocks this is max(29, 5) - 2 = 27; with one inner block of body
        // 48 it is max(29, 53) - 2 = 51.
        armInnerH = maxOf(
            29f,
            2f + inner.sumOf { it.body.toDouble() }.toFloat() + 3f,
        ) - 2f
        val minInnerW = maxOf(1f, inner.maxOfOrNull { it.w } ?: 0f)
        // For a 48-tall header with an empty arm, armTop is 27 + 48 - 3 = 72 and the total body is
        // 27 + 48 + 29 = 104.
        headerH = armInnerH + height - 3f
        finalH = armInnerH + height + 29f
        // The width must fit the widest inner block plus the 16 inset on the left and 15 more on
        // the right.
        width = maxOf(width, minInnerW + 16f + 15f)

        // Inner blocks start just below the header at x 16 and are stacked by their body heights.
        var dy = height
        for (sub in inner) {
            items += Item(
                ItemKind.InnerStack, 16f, dy, sub.w, sub.body,
                fill = sub.cat.fill, stroke = sub.cat.stroke,
            )
            for (it in sub.items) items += it.copy(x = it.x + 16f, y = it.y + dy)
            dy += sub.body
        }
    }

    return BlockLayout(
        shape, spec.cat, width, finalH, height, headerH, items,
    )
}

/** Interpolates the geometry of two structurally equal layouts at [t]; returns
 *  [b] when the tween is done or the layouts cannot be paired item by item. */
fun lerpLayout(a: BlockLayout, b: BlockLayout, t: Float): BlockLayout {
    // Returns b when the tween has finished, when both are the same object, or when the item
    // counts or shapes differ.
    if (t >= 1f || a === b || a.items.size != b.items.size || a.shape != b.shape) return b
    return BlockLayout(
        b.shape, b.cat,
        lerp(a.w, b.w, t), lerp(a.body, b.body, t),
        lerp(a.line0, b.line0, t), lerp(a.armTop, b.armTop, t),
        ArrayList<Item>(b.items.size).also { out ->
            for (i in b.items.indices) {
                val ai = a.items[i]; val bi = b.items[i]
                // This return leaves lerpLayout itself, because also is inline, so any kind
                // mismatch drops the whole tween and yields b.
                if (ai.kind != bi.kind) return b
                out += bi.copy(
                    x = lerp(ai.x, bi.x, t), y = lerp(ai.y, bi.y, t),
                    w = lerp(ai.w, bi.w, t), h = lerp(ai.h, bi.h, t),
                )
            }
        },
    )
}

/** True when both layouts have the same shape and the same item kinds in order. */
fun sameStructure(a: BlockLayout, b: BlockLayout): Boolean {
    // Applies the same pairing checks as lerpLayout, but without the t and identity shortcuts.
    if (a.shape != b.shape || a.items.size != b.items.size) return false
    for (i in a.items.indices) if (a.items[i].kind != b.items[i].kind) return false
    return true
}

/** Top notch followed by the top edge and the top-right corner. */
private fun Path.topNotch(w: Float, y: Float) {
    // The notch spans 36 across and dips 8 deep; called from top at x 12, it covers 12 to 48.
    relativeCubicTo(2f, 0f, 3f, 1f, 4f, 2f)
    relativeLineTo(4f, 4f)
    relativeCubicTo(1f, 1f, 2f, 2f, 4f, 2f)
    relativeLineTo(12f, 0f)
    relativeCubicTo(2f, 0f, 3f, -1f, 4f, -2f)
    relativeLineTo(4f, -4f)
    relativeCubicTo(1f, -1f, 2f, -2f, 4f, -2f)
    // The arc from 270 with a 90 sweep rounds the top-right corner and ends at (w, y + corner).
    lineTo(w - corner, y)
    arcTo(Rect(w - 2f * corner, y, w, y + 2f * corner), 270f, 90f, false)
}

private const val corner = 4f

private fun Path.top(w: Float) {
    // The path starts 4 down the left edge so the arc can round the top-left corner.
    moveTo(0f, corner)
    arcTo(Rect(0f, 0f, 2f * corner, 2f * corner), 180f, 90f, false)
    lineTo(corner * 3f, 0f)
    topNotch(w, 0f)
}

private fun Path.hatTop(w: Float) {
    moveTo(0f, 16f)
    // The bump is 96 wide, and its control points sit 22 above, so the curve peaks about 16.5
    // above y 16.
    relativeCubicTo(25f, -22f, 71f, -22f, 96f, 0f)
    lineTo(w - corner, 16f)
    arcTo(Rect(w - 2f * corner, 16f, w, 16f + 2f * corner), 270f, 90f, false)
}

/** Right side, bottom-right corner, optional bottom notch and the bottom-left
 *  corner (or the inner arm's curve when [leftCut] is non-zero). */
private fun Path.rightAndBottom(w: Float, bottomY: Float, notch: Boolean, leftCut: Float) {
    lineTo(w, bottomY - corner)
    arcTo(Rect(w - 2f * corner, bottomY - 2f * corner, w, bottomY), 0f, 90f, false)
    if (notch) {
        // Mirrors the top notch while moving left, from leftCut + 48 to leftCut + 12, so a block
        // stacked below fits into it.
        lineTo(leftCut + 12f * 4f, bottomY)
        relativeCubicTo(-2f, 0f, -3f, 1f, -4f, 2f)
        relativeLineTo(-4f, 4f)
        relativeCubicTo(-1f, 1f, -2f, 2f, -4f, 2f)
        relativeLineTo(-12f, 0f)
        relativeCubicTo(-2f, 0f, -3f, -1f, -4f, -2f)
        relativeLineTo(-4f, -4f)
        relativeCubicTo(-1f, -1f, -2f, -2f, -4f, -2f)
    }
    lineTo(leftCut + corner, bottomY)
    if (leftCut == 0f) {
        arcTo(Rect(0f, bottomY - 2f * corner, 2f * corner, bottomY), 90f, 90f, false)
    } else {
        // When leftCut is not zero, the arc turns downward into the C block's inner wall at x =
        // leftCut instead of closing the outline.
        arcTo(Rect(leftCut, bottomY, leftCut + 2f * corner, bottomY + 2f * corner), 270f, -90f, false)
    }
}

/** Inner wall of a C block up to the arm, then the arm's top edge. */
private fun Path.arm(w: Float, armTop: Float) {
    // The inner wall runs down at x 16 and curves out to (20, armTop); the arm's notch then covers
    // 28 to 64.
    lineTo(16f, armTop - corner)
    arcTo(Rect(16f, armTop - 2f * corner, 24f, armTop), 180f, -90f, false)
    lineTo(28f, armTop)
    topNotch(w, armTop)
}

/** Outline of a stack block of size [w]x[h], optionally offset to ([x], [y]). */
fun stackPath(out: Path, w: Float, h: Float, x: Float = 0f, y: Float = 0f) {
    // Resets first so that a reused Path does not keep segments from an earlier outline.
    out.reset()
    out.top(w)
    out.rightAndBottom(w, h, notch = true, leftCut = 0f)
    out.close()
    if (x != 0f || y != 0f) {
        out.translate(Offset(x, y))
    }
}

/** Hexagon of a boolean block or slot with point depth `h/2`. */
fun hexPath(out: Path, x: Float, y: Float, w: Float, h: Float) {
    // Example: a 32-tall hex has points 16 deep on each side.
    val e = h / 2f
    out.reset()
    out.moveTo(x + e, y)
    out.lineTo(x + w - e, y)
    out.lineTo(x + w, y + e)
    out.lineTo(x + w - e, y + h)
    out.lineTo(x + e, y + h)
    out.lineTo(x, y + e)
    out.close()
}

/** Outline of a block: stack/cap/hat/C, or reporter pill / boolean hex. */
fun outlinePath(out: Path, l: BlockLayout) {
    out.reset()
    val w = l.w
    when (l.shape) {
        // A corner radius of half the body height makes the reporter a full pill.
        BlockShape.Reporter -> out.addRoundRect(
            RoundRect(0f, 0f, w, l.body, CornerRadius(l.body / 2f)),
        )
        BlockShape.Boolean -> hexPath(out, 0f, 0f, w, l.body)
        BlockShape.Stack -> {
            out.top(w)
            out.rightAndBottom(w, l.body, notch = true, leftCut = 0f)
            out.close()
        }
        BlockShape.Cap -> {
            out.top(w)
            out.rightAndBottom(w, l.body, notch = false, leftCut = 0f)
            out.close()
        }
        BlockShape.Hat -> {
            out.hatTop(w)
            out.rightAndBottom(w, l.body, notch = true, leftCut = 0f)
            out.close()
        }
        BlockShape.CBlock, BlockShape.CBlockFinal -> {
            out.top(w)
            // Traces the header's bottom with leftCut 16 at line0, then the arm at armTop, then
            // the outer bottom; only CBlock gets a bottom notch, CBlockFinal does not.
            out.rightAndBottom(w, l.line0, notch = true, leftCut = 16f)
            out.arm(w, l.armTop)
            out.rightAndBottom(w, l.body, notch = l.shape == BlockShape.CBlock, leftCut = 0f)
            out.close()
        }
    }
}

/** Composite shape of the block outline plus the shapes of its inputs
 *  (hex slots, pills, dropdowns and inner stacks), offset by (2, 1). */
fun outlineShape(spec: Spec, tm: TextMeasurer): OutlineShape {
    val l = layoutSpec(spec, tm)
    val total = Path()
    // tmp is reused for each piece, since hexPath and stackPath reset it before drawing.
    val tmp = Path()
    outlinePath(tmp, l)
    total.addPath(tmp)
    for (it in l.items) when (it.kind) {
        ItemKind.HexSlot, ItemKind.Hex -> { hexPath(tmp, it.x, it.y, it.w, it.h); total.addPath(tmp) }
        ItemKind.InnerStack -> { stackPath(tmp, it.w, it.h, it.x, it.y); total.addPath(tmp) }
        ItemKind.Pill -> total.addRoundRect(
            RoundRect(it.x, it.y, it.x + it.w, it.y + it.h, CornerRadius(it.h / 2f)),
        )
        ItemKind.Drop -> total.addRoundRect(
            RoundRect(it.x, it.y, it.x + it.w, it.y + it.h, CornerRadius(4f)),
        )
        else -> {}
    }
    // The (2, 1) shift plus 4 extra width leaves 2 on each side; the extra 10 in height covers the
    // 8-deep bottom notch plus 1 above and 1 below.
    total.translate(Offset(2f, 1f))
    return OutlineShape(total, l.w + 4f, l.body + if (l.hasNotch) 10f else 2f)
}

/**
 * t of 0 gives a and t of 1 gives b; t is not clamped, but lerpLayout has already returned b for t
 * at or above 1.
 */
private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
