/*
 * Renders an interactive stack-of-blocks scene on one Compose Canvas and feeds its touches back
 * into the `BlockScene`. Pointer positions are mapped into scene units by `toSceneOffset`,
 * hit-tested, and then become either a click or a `startDrag`/`moveDrag`/`endDrag` sequence.
 * Drawing happens in scene units under one pan-then-scale transform, in this order: preview slot,
 * leaving blocks, stacks, lifted drag with its shadow, say bubble, and finally an optional fade
 * mask. Every translate, scale and save is undone in a `finally` so later drawing sees unchanged
 * coordinates. `OutlineLayer` separately draws decorative outlines that drift back and forth on a
 * timer.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

internal const val HOME_X = 28f
internal const val HOME_Y = 11f
private const val SNAP_RADIUS = 40f // 吸附半径
private const val LIFT_SCALE = 1.04f // 被拎起时的放大比例
private const val MORPH_MS = 320

// 退场加速收尾 / 吸附回弹 / 入场 pop / lift 提起缓动
internal val LeaveEase = CubicBezierEasing(0.4f, 0f, 0.7f, 0.2f)
/**
 * The second control point's y is above 1, so the curve overshoots past the target before
 * settling; `PopEase` below does the same.
 */
internal val SnapEase = CubicBezierEasing(0.3f, 1.22f, 0.5f, 1f)
internal val PopEase = CubicBezierEasing(0.19f, 1.18f, 0.22f, 1f)
internal val LiftEase = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
// 渐隐渐显缓动
internal val FadeOutEase = CubicBezierEasing(0.42f, 0f, 1f, 1f)
internal val FadeInEase = CubicBezierEasing(0f, 0f, 0.58f, 1f)

/** 复用的 saveLayer Paint，避免逐块每帧分配。 */
private val LayerPaint = Paint()

internal val BOUND = setOf("say", "pw", "nick", "ifc")

/**
 * 舞台：一张 Canvas 画所有积木 + 预览槽；手势落在此层。
 */
@Composable
fun BlockStage(
    scene: BlockScene,
    dark: Boolean,
    unit: () -> Float,
    panY: () -> Float,
    mask: () -> Float,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier
            .graphicsLayer {
                // 纵向遮罩（DstIn）需要离屏合成
                compositingStrategy =
                    if (mask() > 0f) CompositingStrategy.Offscreen
                    else CompositingStrategy.Auto
            }
            .pointerInput(scene) {
                // key 只用 scene：拖拽状态在事件中现读
                val slop = viewConfiguration.touchSlop
                // A press is consumed only when it lands on a block, so presses on empty stage
                // space pass through to whatever lies beneath.
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // While a drag is already running, a new press (such as a second finger) is
                    // ignored so it cannot start a second drag.
                    if (scene.drag != null) return@awaitEachGesture
                    val s = toSceneOffset(unit, panY, down.position)
                    val hit = scene.hitTest(s.x, s.y) ?: return@awaitEachGesture
                    down.consume()
                    var dragging = false
                    var ended = false
                    try {
                        while (true) {
                            val ev = awaitPointerEvent()
                            // If the tracked pointer no longer appears in the event, the loop
                            // exits without ending, and the `finally` cancels any drag in
                            // progress.
                            val c = ev.changes.find { it.id == down.id } ?: break
                            if (!c.pressed) {
                                // A release before passing touch slop counts as a click on the hit
                                // block; a release after dragging drops the blocks into the
                                // previewed slot.
                                if (dragging) scene.endDrag(cancelled = false) else scene.click(hit.first)
                                ended = true
                                c.consume()
                                break
                            }
                            // The slop distance is measured in screen pixels from the original
                            // press point, not in scene units.
                            if (!dragging && (c.position - down.position).getDistance() > slop) {
                                // `startDrag` receives the scene coordinates of the original
                                // press, not the current finger position.
                                scene.startDrag(hit.first, hit.second, s.x, s.y)
                                // `startDrag` may decline to create a drag, so the code re-reads
                                // it. If it stays null the gesture ends with neither a click nor
                                // an `endDrag`.
                                dragging = scene.drag != null
                                if (!dragging) break
                            }
                            if (dragging) {
                                // Each move is converted afresh, so a change to the unit size or
                                // the pan during a drag is picked up.
                                val p = toSceneOffset(unit, panY, c.position)
                                scene.moveDrag(p.x, p.y)
                                c.consume()
                            }
                        }
                    } finally {
                        // 指针丢失或手势被取消时，不吸附，原地结束拖拽
                        if (dragging && !ended) scene.endDrag(cancelled = true)
                    }
                }
            },
    ) {
        // `px` is the number of screen pixels per scene unit. For example, unit 2 at density 3
        // gives 6, so a 1080-pixel-wide canvas yields `stageW` 180.
        val px = unit() * density
        val panPx = panY() * density
        scene.stageW = size.width / px
        scene.stageH = size.height / px

        val nc = drawContext
        val saved = nc.size
        nc.canvas.save()
        try {
            // The translate is applied before the scale, so the pan is in pixels while everything
            // drawn afterwards is in scene units.
            nc.transform.translate(0f, panPx)
            nc.transform.scale(px, px, Offset.Zero)

            val drag = scene.drag
            val preview = scene.preview
            if (drag != null && preview != null) {
                // 预览槽：轮廓淡填；与真实积木同一套路径函数
                val fill = if (dark) Color.White.copy(alpha = 0.22f) else Color.Black.copy(alpha = 0.20f)
                // The dragged blocks' outlines are stacked downward from the slot's y, each block
                // advancing the offset by its target body height.
                var acc = preview.gy
                for (b in drag.blocks) {
                    val gx = preview.gx
                    nc.transform.translate(gx, acc)
                    try {
                        drawPath(b.paths.outlineFor(b.current()), fill)
                    } finally {
                        nc.transform.translate(-gx, -acc)
                    }
                    acc += b.to.body
                }
            }

            // 已出栈的退场块先画（带 scale/alpha 正常过渡）
            for (b in scene.leaving) drawLive(b, b.current(), 0f, 0f, scene)

            for (st in scene.stacks) {
                // For an insert, the insertion index is passed so the blocks on either side of it
                // are drawn unjoined. In every other case -1 is passed, which matches no index.
                val hide = if (drag != null && preview != null && preview.type == SnapType.Insert && preview.stack === st) preview.at else -1
                drawRun(st.blocks, hide, scene)
            }

            if (drag != null) {
                val lf = drag.lift.value
                // The lift progress scales the run. For example, a progress of 0.5 gives a scale
                // of 1.02, while reduced motion keeps it at 1.
                val s = if (scene.reduceMotion) 1f else 1f + (LIFT_SCALE - 1f) * lf
                val cx = drag.x + drag.gx
                val cy = drag.y + drag.gy
                val clip = nc.size
                nc.canvas.save()
                try {
                    // The scale pivots on the drag point rather than the origin, so the run grows
                    // around that point.
                    nc.transform.scale(s, s, Offset(cx, cy))
                    // The shadow is drawn under the same scale and before the blocks, so the
                    // blocks cover it.
                    drawLiftShadow(drag.blocks, lf, dark)
                    drawRun(drag.blocks, -1, scene)
                } finally {
                    nc.canvas.restore()
                    nc.size = clip
                }
            }

            val bb = scene.bubbleBlock; val bt = scene.bubbleText
            if (bb != null && bt != null && scene.bubbleAlpha.value > 0f) {
                val lay = bb.current()
                // 不越出画布右缘：按文字宽 clamp
                val bubbleW = bt.size.width + 30f
                val maxBubbleX = size.width / px - bubbleW - 6f
                // For example, a stage 180 wide with text 60 wide gives a bubble width of 90 and a
                // maximum x of 84. A block at x 70 with width 50 would place the bubble at 96,
                // which is clamped to 84.
                val bx = min(bb.x.value + lay.w - 24f, max(6f, maxBubbleX))
                drawSayBubble(bt, bx, bb.y.value + 5f, scale = scene.bubbleScale.value, alpha = scene.bubbleAlpha.value)
            }
        } finally {
            nc.canvas.restore()
            nc.size = saved
        }

        // 纵向渐隐遮罩：上下边缘按 mask 淡出
        val mv = mask()
        // Edge alpha is 1 - mask, so a mask of 1 fades the edges fully out. The stops are clamped
        // to each half so the top and bottom ramps cannot cross on a short canvas. `DstIn` keeps
        // content only where the gradient is opaque.
        if (mv > 0f) {
            val top = 18.dp.toPx()
            val bot = 26.dp.toPx()
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color.Black.copy(alpha = 1f - mv),
                    (top / size.height).coerceIn(0f, 0.5f) to Color.Black,
                    (1f - bot / size.height).coerceIn(0.5f, 1f) to Color.Black,
                    1f to Color.Black.copy(alpha = 1f - mv),
                ),
                blendMode = BlendMode.DstIn,
            )
        }
    }
}

/**
 * Inverts the draw transform: subtract the pan in pixels, then divide by pixels per unit. For
 * example, with unit 2, density 3 and panY 10, a y of 300 maps to (300 - 30) / 6 = 45.
 */
private fun Density.toSceneOffset(unit: () -> Float, panY: () -> Float, o: Offset): Offset {
    val px = unit() * density
    return Offset(o.x / px, (o.y - panY() * density) / px)
}

/** 画一串相连的积木：与相邻且都不在入场中的块，传入共享宽度 */
private fun DrawScope.drawRun(list: List<LiveBlock>, gapAt: Int, scene: BlockScene) {
    // A block is joined to a neighbour only when neither of them is arriving and the gap does not
    // fall between them. The shared edge width is the narrower of the two, so widths of 120 and 90
    // join at 90.
    val n = list.size
    if (n == 0) return
    val lays = list.map { it.current() }
    for (i in 0 until n) {
        val b = list[i]
        // `gapAt` cuts the join between index `gapAt - 1` and `gapAt`. That block pair is still
        // drawn, only unconnected.
        val hasBelow = i < n - 1 && (i + 1) != gapAt && !b.arriving && !list[i + 1].arriving
        val hasAbove = i > 0 && i != gapAt && !b.arriving && !list[i - 1].arriving
        val below = if (hasBelow) min(lays[i].w, lays[i + 1].w) else 0f
        val above = if (hasAbove) min(lays[i].w, lays[i - 1].w) else 0f
        drawLive(b, lays[i], above, below, scene)
    }
}

/**
 * Moves to the block's position, scales about its top-left corner, and draws it. While the morph
 * is below 1, the previous layout is drawn too, cross-faded by the `fades()` pair.
 */
private fun DrawScope.drawLive(lb: LiveBlock, lay: BlockLayout, above: Float, below: Float, scene: BlockScene) {
    val alpha = lb.alpha.value
    if (alpha <= 0f) return
    val sc = lb.scale.value
    val x = lb.x.value
    val y = lb.y.value
    // This translate sits outside the save, so it is undone by hand in the outer `finally`.
    drawContext.transform.translate(x, y)
    try {
        val clip = drawContext.size
        drawContext.canvas.save()
        try {
            drawContext.transform.scale(sc, sc, Offset.Zero)
            val (fi, fo) = lb.fades()
            val body = {
                drawBlock(
                    lay, lb.paths, above, below,
                    old = if (lb.morph.value < 1f) lb.from else null,
                    oldAlpha = fi, newAlpha = fo,
                    boolT = scene.boolT.value, boolPulse = scene.boolPulse.value,
                    glow = lb.glow.value,
                )
            }
            // 单块 alpha：先整块画进图层再整体降透明，避免重叠处双重混合
            if (alpha < 1f) {
                val nc = drawContext.canvas
                // The shared paint is reset on every call. At an alpha of 0.5 the whole block is
                // composited once at half opacity, so overlapping parts are not darkened twice.
                LayerPaint.alpha = alpha
                // 层边界 = 本块包围盒 + 24 设计像素的溢出余量
                nc.saveLayer(Rect(-24f, -24f, lay.w + 24f, lay.fullHeight + 24f), LayerPaint)
                body()
                nc.restore()
            } else body()
        } finally {
            drawContext.canvas.restore()
            drawContext.size = clip
        }
    } finally {
        drawContext.transform.translate(-x, -y)
    }
}

/** lift 阴影：逐级加宽描边的扩散层 + 下移的近层阴影 */
private fun DrawScope.drawLiftShadow(blocks: List<LiveBlock>, lf: Float, dark: Boolean) {
    // Five passes stroke every outline at widths 25, 20, 15, 10 and 5, each at the same low alpha,
    // so the overlap darkens toward the centre. All passes sit 14 × lift units lower. A filled
    // near layer follows, offset by 2 × lift. At full lift in dark mode the alphas are 0.11 and
    // 0.40.
    if (lf <= 0f) return
    val shadowBase = if (dark) Color.Black else Color(0xFF121626)
    val diffuse = (if (dark) 0.11f else 0.05f) * lf
    for (s in 5 downTo 1) {
        for (b in blocks) {
            val p = b.paths.outlineFor(b.current())
            val bx = b.x.value; val by = b.y.value + 14f * lf
            drawContext.transform.translate(bx, by)
            try {
                drawPath(p, shadowBase.copy(alpha = diffuse), style = Stroke(width = s * 5f, join = StrokeJoin.Round))
            } finally {
                drawContext.transform.translate(-bx, -by)
            }
        }
    }
    // 近层
    val nearA = (if (dark) 0.40f else 0.16f) * lf
    for (b in blocks) {
        val p = b.paths.outlineFor(b.current())
        val bx = b.x.value; val by = b.y.value + 2f * lf
        drawContext.transform.translate(bx, by)
        try { drawPath(p, shadowBase.copy(alpha = nearA)) } finally { drawContext.transform.translate(-bx, -by) }
    }
}

/** 描边装饰层：OutlineBlocks 的轮廓以低 alpha 描出，按各自节奏往返漂动。 */
@Composable
fun OutlineLayer(
    color: Color,
    topOffset: Dp,
    alpha: Float,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
) {
    // Holds seconds since the effect started, updated about 15 times a second. Under reduced
    // motion it stays 0 and the offset is forced to 0 anyway.
    val t = remember { mutableFloatStateOf(0f) }
    if (!reduceMotion) {
        // If reduced motion turns on, this effect leaves composition and is cancelled. When it
        // turns off again, the effect restarts with a new origin, so the drift restarts from its
        // start phase.
        LaunchedEffect(Unit) {
            val origin = System.nanoTime()
            // 约每 66ms 更新一次时间
            while (true) {
                delay(66L)
                t.floatValue = (System.nanoTime() - origin) / 1e9f
            }
        }
    }
    // 预解析轮廓，measurer 变化时重建
    val measurer = rememberTextMeasurer()
    // Shapes are rebuilt only when the measurer changes. Placements whose shape is missing are
    // skipped when drawing.
    val shapes = remember(measurer) { OutlineBlocks.shapes.mapValues { outlineShape(it.value, measurer) } }
    val pace = remember { CubicBezierEasing(0.42f, 0f, 0.58f, 1f) }

    Canvas(modifier.graphicsLayer()) {
        val tv = t.floatValue
        val chromeDp = topOffset.toPx()
        OutlineBlocks.phone.forEachIndexed { idx, p ->
            val shape = shapes[p.shape] ?: return@forEachIndexed
            // `%` binds before `+`, so the parameters derive deterministically from the index. For
            // index 3: duration 44 + 9 = 53, phase 21, dx 1, dy -9.
            val dur = 44f + idx * 13 % 30
            val en = (idx * 7 % 40).toFloat()
            val dx = (idx * 37 % 17 - 8).toFloat()
            val dy = (-6 - idx * 23 % 11).toFloat()
            val eased = if (reduceMotion) 0f
            else {
                val seg = (en + tv) / dur
                val n = floor(seg).toInt()
                var f = seg - n
                // ping-pong：n 为奇数时往回走
                if (n % 2 != 0) f = 1f - f
                pace.transform(f)
            }
            val s = p.scale
            val tx = p.x + dx * eased
            val ty = p.y + dy * eased
            val nc = drawContext
            val clip = nc.size
            nc.canvas.save()
            try {
                // Positions are in dp and multiplied by density, while the top offset is already
                // in pixels and is added afterwards.
                nc.transform.translate(tx * density, ty * density + chromeDp)
                // The rotation pivots on the shape's centre, measured in pixels after its scale.
                nc.transform.rotate(p.rotate, Offset(shape.svgW * s * density / 2f, shape.svgH * s * density / 2f))
                // Because the drawing is scaled by s × density, a stroke width of 1.1 / s renders
                // as 1.1 dp whatever the shape's scale.
                nc.transform.scale(s * density, s * density, Offset.Zero)
                // 线宽 = 1.1/scale，抵消缩放
                drawPath(shape.path, color.copy(alpha = p.alpha * alpha), style = Stroke(width = 1.1f / s))
            } finally {
                nc.canvas.restore()
                nc.size = clip
            }
        }
    }
}
