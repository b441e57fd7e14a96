/*
 * Paints program blocks and a speech bubble onto a Compose canvas. drawBlock gets the block
 * outline from BlockPaths, then draws an optional glow, the edge stroke with a notch cut where it
 * joins the block above, the fill, and each layout item by kind. An optional previous layout
 * supplies the old text for a cross-fade, and boolT and boolPulse animate tinted items. The shared
 * tmp path from BlockPaths is rebuilt by hexPath or stackPath for each item that uses it.
 * drawExtIcon serves Icon items, and drawSayBubble is drawn separately from blocks.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText

/**
 * These paths are parsed once when the file loads and reused on every frame; the dark flag is
 * drawn before the light one so the light shape sits on top.
 */
private val FlagDark = PathParser().parsePathString("M20.8 3.7c-.4-.2-.9-.1-1.2.2-2 1.6-4.8 1.6-6.8 0-2.3-1.9-5.6-2.3-8.3-1v-.4c0-.6-.5-1-1-1s-1 .4-1 1v18.8c0 .5.5 1 1 1h.1c.5 0 1-.5 1-1v-6.4c1-.7 2.1-1.2 3.4-1.3 1.2 0 2.4.4 3.4 1.2 2.9 2.3 7 2.3 9.8 0 .3-.2.4-.5.4-.9V4.7c0-.5-.3-.9-.8-1zm-.3 10.2C18 16 14.4 16 11.9 14c-1.1-.9-2.5-1.4-4-1.4-1.2.1-2.3.5-3.4 1.1V4c2.5-1.4 5.5-1.1 7.7.6 2.4 1.9 5.7 1.9 8.1 0h.2l.1.1-.1 9.2z").toPath()
private val FlagLight = PathParser().parsePathString("M20.6 4.8l-.1 9.1v.1c-2.5 2-6.1 2-8.6 0-1.1-.9-2.5-1.4-4-1.4-1.2.1-2.3.5-3.4 1.1V4c2.5-1.4 5.5-1.1 7.7.6 2.4 1.9 5.7 1.9 8.1 0h.2c0 .1.1.1.1.2z").toPath()
private val ArrowShadow = PathParser().parsePathString("M12.71 2.44A2.41 2.41 0 0 1 12 4.16L8.08 8.08a2.45 2.45 0 0 1-3.45 0L.72 4.16A2.42 2.42 0 0 1 0 2.44 2.48 2.48 0 0 1 .71.71C1 .47 1.43 0 6.36 0s5.39.46 5.64.71a2.44 2.44 0 0 1 .71 1.73z").toPath()
private val ArrowWhite = PathParser().parsePathString("M6.36 7.79a1.43 1.43 0 0 1-1-.42L1.42 3.45a1.44 1.44 0 0 1 0-2c.56-.56 9.31-.56 9.87 0a1.44 1.44 0 0 1 0 2L7.37 7.37a1.43 1.43 0 0 1-1.01.42z").toPath()
/**
 * Path coordinates are drawn through a 0.3125 scale in drawExtIcon.
 */
private val ExtBubble = PathParser().parsePathString("M31 42c0-8.284 6.716-15 15-15h36c8.284 0 15 6.716 15 15v21c0 8.284-6.716 15-15 15H59.8L41.2 94.6C38.6 96.9 34.5 95 34.5 91.5V77.7C28.1 75.9 23.5 70 23.5 63V42H31Z").toPath()
private val GlowCore = Color(0xFF_FF_F2_00)
private val GlowSoft = Color(0xFF_FF_E4_00)
/**
 * Shared stroke styles are allocated once rather than on every draw.
 */
private val EdgeStroke = Stroke(width = 2f, join = StrokeJoin.Round)
private val Hairline = Stroke(width = 1f)
private val BubbleBorder = Color(0xFF_D9_D9_D9)
private val BubbleText = Color(0xFF_57_5E_75)

/**
 * Multiplies each RGB channel by v and caps it at 1, leaving alpha unchanged; v <= 1 returns c as
 * is, so this only lightens. With v = 1.15, a red of 0.4 becomes 0.46 and a red of 0.9 is capped
 * at 1.
 */
private fun brighten(c: Color, v: Float): Color = if (v <= 1f) c else Color(
    (c.red * v).coerceAtMost(1f),
    (c.green * v).coerceAtMost(1f),
    (c.blue * v).coerceAtMost(1f),
    c.alpha,
)

/** 绘制单个程序块描边 + 填充 + 其内全部元素；附带 prev-diff 动效参数。 */
fun DrawScope.drawBlock(
    l: BlockLayout,
    paths: BlockPaths,
    /** > 0 → 在边线上方开口（与上一块相连） */
    above: Float,
    /** > 0 → 在边线下方开口 */
    below: Float,
    old: BlockLayout? = null,
    /** 旧文字块参数切换淡出 alpha */
    oldAlpha: Float = 0f,
    /** 新文字块参数切换淡入 alpha */
    newAlpha: Float = 1f,
    /** 布尔值 0(灰)→1(cat) */
    boolT: Float = 1f,
    /** prev-diff 闪亮脉冲 0..1 叠亮 */
    boolPulse: Float = 0f,
    /** 高亮描边 alpha */
    glow: Float = 0f,
) {
    // The same outline is used for the glow, the stroke and the fill.
    val shape = paths.outlineFor(l)
    val cat = l.cat
    // 外发光高亮
    if (glow > 0f) {
        // Three passes go from widest and faintest to narrowest and strongest; at glow = 1 the
        // alphas are 0.22, 0.45 and 1 at widths 11, 6.5 and 3.5. The fill drawn later covers the
        // inner half of these strokes.
        drawPath(shape, GlowSoft.copy(alpha = glow * 0.22f), style = Stroke(width = 11f, join = StrokeJoin.Round))
        drawPath(shape, GlowSoft.copy(alpha = glow * 0.45f), style = Stroke(width = 6.5f, join = StrokeJoin.Round))
        drawPath(shape, GlowCore.copy(alpha = glow), style = Stroke(width = 3.5f, join = StrokeJoin.Round))
    }
    // 描边（上方接口用 clipRect difference 在边线上挖豁口）
    if (above > 0f) {
        // The Difference clip removes only the band from x = 1 to above - 5 and from y = -4 to 8.5
        // from the stroke; above = 40 leaves a gap over x 1..35. The fill is drawn outside the
        // clip, so it stays whole.
        val x0 = above - 5f
        clipRect(left = 1f, top = -4f, right = x0, bottom = 8.5f, clipOp = ClipOp.Difference) {
            drawPath(shape, cat.stroke, style = EdgeStroke)
        }
    } else {
        drawPath(shape, cat.stroke, style = EdgeStroke)
    }
    // The fill is drawn after the stroke, so it hides the inner half of the centred 2px edge.
    drawPath(shape, cat.fill)
    // 下方接口豁口处用填充色遮住描边
    if (below > 0f && below > 8f) {
        // This strip spans x 2..below - 6 and the 3px just above l.body; below = 30 gives a width
        // of 22. The strip is skipped at 8 or less, where its width would not be positive.
        drawRect(cat.fill,
            Offset(2f, l.body - 3f),
            Size(below - 8f, 3f))
    }
    // Items overwrite this one path, so each item draws it before the next item rebuilds it.
    val tmpPath = paths.tmp
    // 内容元素
    for ((i, item) in l.items.withIndex()) when (item.kind) {
        ItemKind.Text -> {
            // The old item is matched by list index, not by content.
            val prev = old?.items?.getOrNull(i)
            if (prev?.kind == ItemKind.Text && prev.text != item.text && oldAlpha > 0f) {
                // The outgoing text uses its own layout, colour and position, and stops drawing
                // once oldAlpha reaches 0.
                prev.layout?.let { drawText(it, prev.fill, Offset(prev.x, prev.y), alpha = oldAlpha) }
            }
            // New text or unchanged text is drawn opaque; only changed text uses newAlpha, which
            // cross-fades against oldAlpha.
            val changed = prev != null && prev.kind == ItemKind.Text && prev.text != item.text
            item.layout?.let { drawText(it, item.fill, Offset(item.x, item.y), alpha = if (changed) newAlpha else 1f) }
        }
        ItemKind.Pill -> {
            // A corner radius of half the height gives fully rounded ends.
            drawRoundRect(item.fill, Offset(item.x, item.y), Size(item.w, item.h), CornerRadius(item.h / 2))
            item.stroke?.let {
                // 布尔值描边灰→item.stroke（仅 tinted 胶囊）
                drawRoundRect(if (item.tinted) lerp(BoolOffStroke, it, boolT) else it,
                    Offset(item.x, item.y), Size(item.w, item.h), CornerRadius(item.h / 2), style = Hairline)
            }
        }
        ItemKind.Drop -> {
            drawRoundRect(item.fill, Offset(item.x, item.y), Size(item.w, item.h), CornerRadius(4f))
            item.stroke?.let { drawRoundRect(it, Offset(item.x, item.y), Size(item.w, item.h), CornerRadius(4f), style = Hairline) }
        }
        ItemKind.Hex -> {
            hexPath(tmpPath, item.x, item.y, item.w, item.h)
            // tinted 时按 boolT 由灰过渡；闪亮 = 叠亮
            val base = if (item.tinted) lerp(BoolOffFill, item.fill, boolT) else item.fill
            // The pulse raises the multiplier to as much as 1.25; boolPulse = 0 gives 1, which
            // leaves the colour unchanged.
            val toned = brighten(base, 0.25f * boolPulse + 1f)
            drawPath(tmpPath, toned)
            item.stroke?.let {
                drawPath(tmpPath, if (item.tinted) lerp(BoolOffStroke, it, boolT) else it, style = Hairline)
            }
        }
        ItemKind.HexSlot -> {
            // A HexSlot gets a plain fill, with no tint, pulse or stroke.
            hexPath(tmpPath, item.x, item.y, item.w, item.h)
            drawPath(tmpPath, item.fill)
        }
        ItemKind.InnerStack -> {
            // stackPath takes its size before its position, the reverse of hexPath.
            stackPath(tmpPath, item.w, item.h, item.x, item.y)
            drawPath(tmpPath, item.fill)
            item.stroke?.let { drawPath(tmpPath, it, style = Hairline) }
        }
        ItemKind.Flag -> {
            // The flag ignores item.fill and uses fixed colours, offset to the item position.
            translate(item.x, item.y) {
                drawPath(FlagDark, Color(0xFF_45_99_3D))
                drawPath(FlagLight, Color(0xFF_4C_BF_56))
            }
        }
        ItemKind.Icon -> drawExtIcon(item.x, item.y)
        // The line falls back to the block category stroke when the item has none, and runs
        // straight down from y to y + h.
        ItemKind.VLine -> drawLine(item.stroke ?: cat.stroke,
            Offset(item.x, item.y), Offset(item.x, item.y + item.h), strokeWidth = 1f, cap = StrokeCap.Round)
        ItemKind.Arrow -> {
            translate(item.x, item.y) {
                // Scaling about Offset.Zero inside the translate keeps the arrow anchored at the
                // item's top-left corner.
                scale(ARROW_SCALE, ARROW_SCALE, Offset.Zero) {
                    drawPath(ArrowShadow, Color(0xFF_23_1F_20).copy(alpha = 0.1f))
                    drawPath(ArrowWhite, Color.White)
                }
            }
        }
    }
}

// 箭头图标缩放比例
private const val ARROW_SCALE = 0.94413847f

/**
 * Draws a 40×40 rounded tile in three layers with the scaled bubble and dots on top, all relative
 * to (x, y).
 */
private fun DrawScope.drawExtIcon(x: Float, y: Float) {
    translate(x, y) {
        // 扩展积木图标：40px 圆角方底（底/内层/内层描边）+ 气泡与三个圆点（路径坐标缩放 0.3125）
        drawRoundRect(Color(0xFF_17_17_17), Offset.Zero, Size(40f, 40f), CornerRadius(10.625f))
        drawRoundRect(Color(0xFF_26_26_26), Offset(3.125f, 3.125f), Size(33.75f, 33.75f), CornerRadius(8.75f))
        drawRoundRect(Color(0xFF_52_52_52), Offset(3.125f, 3.125f), Size(33.75f, 33.75f), CornerRadius(8.75f), style = Stroke(width = 0.625f))
        // Circle centres are in path units; (50, 54) lands at about (15.6, 16.9) px on the tile.
        scale(0.3125f, 0.3125f, Offset.Zero) {
            drawPath(ExtBubble, Color(0xFF_F4_F4_F5))
            drawCircle(Color(0xFF_17_17_17), 5.8f, Offset(50f, 54f))
            drawCircle(Color(0xFF_73_73_73), 5.8f, Offset(64f, 54f))
            drawCircle(Color(0xFF_17_17_17), 5.8f, Offset(78f, 54f))
        }
    }
}

/** Say 气泡：白底灰边 + 底部尾巴。
 *  bottom 为气泡底边，宽度 = 文字宽 + 30；以尾部为轴按 scale 缩放。 */
fun DrawScope.drawSayBubble(text: TextLayoutResult, left: Float, bottom: Float, scale: Float, alpha: Float) {
    // A fully transparent bubble skips all drawing, including the path allocation.
    if (alpha <= 0f) return
    // A text width of 100 gives a bubble width of 130.
    val w = text.size.width + 26f + 4f
    val h = 36.199997f
    // The pivot sits on the bottom edge 18px from the left, near the tail, so scaling grows out of
    // the tail.
    val pivot = Offset(18f + left, bottom)
    this.scale(scale, scale, pivot) {
        val top = bottom - h
        drawRoundRect(Color.White.copy(alpha = alpha), Offset(left, top), Size(w, h), CornerRadius(16f))
        // Insetting by 1 with a 2px stroke keeps the border inside the outer rounded rect.
        drawRoundRect(BubbleBorder.copy(alpha = alpha), Offset(left + 1f, top + 1f), Size(w - 2f, h - 2f), CornerRadius(15f), style = Stroke(width = 2f))
        // 尾巴（填白）+ 左边线与斜边线
        val tailY = bottom - 2f
        // The white tail runs from bottom - 3 down to bottom + 11.7 across x 16..28, covering the
        // bottom border where the tail joins.
        val tail = Path().apply {
            moveTo(left + 16f, bottom - 3f)
            lineTo(left + 16f, 13.7f + tailY)
            lineTo(left + 28f, tailY + 4.3f)
            lineTo(left + 28f, bottom - 3f)
            close()
        }
        drawPath(tail, Color.White.copy(alpha = alpha))
        // The tail outline is a vertical edge at left + 17 down to tailY + 12.9, then a diagonal
        // back up to left + 28 at tailY + 4.3.
        drawLine(BubbleBorder.copy(alpha = alpha), Offset(17f + left, tailY + 1f), Offset(17f + left, tailY + 12.9f), strokeWidth = 2f)
        drawLine(BubbleBorder.copy(alpha = alpha), Offset(17f + left, tailY + 12.9f), Offset(left + 28f, tailY + 4.3f), strokeWidth = 2f, cap = StrokeCap.Round)
        // 气泡文字（垂直居中）
        drawText(text, BubbleText,
            Offset(left + 2f + 13f, top + 2f + 7f + (18.199999f - text.size.height) / 2f),
            alpha = alpha)
    }
}
