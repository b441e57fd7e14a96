/*
 * Draws chat bubble skins and avatar frames as Compose Modifiers, layering shadows, fills, tiled
 * patterns, animated light bands and small glyph ornaments around the content. Every animated
 * layer reads one shared seconds clock in the draw phase and converts it into per-layer progress
 * with cycle, alternate, pingPong or keyframes. A seed is folded into a step of 0..8 that shifts
 * those phases, so several bubbles or frames using one skin do not move together. bubbleSkin and
 * frameDecor read composition state, then hand precomputed paths, paints and brushes to their
 * cache builders, which in turn hand them to a per-frame draw function. When reduced motion is on,
 * no clock is created and every layer is drawn at time zero.
 */
package ink.kuke.chat.feature.shop

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import android.os.Build
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.components.rememberReducedMotion
import ink.kuke.chat.ui.theme.KcTheme
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.tan

// 气泡皮肤与头像框的绘制 Modifier。
//
// 所有动画共用一个线性时钟（单位：秒），各层按 CSS keyframes 的 duration/delay/easing
// 在每帧取插值。系统「减弱动效」时一律静帧。

private val CssEase = CubicBezierEasing(0.42f, 0f, 0.58f, 1f) // ease-in-out
/**
 * Used only by the bubble shimmer sweep; ShineEase below is used only by the avatar frame shine.
 */
private val ShimmerEase = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)
private val ShineEase = CubicBezierEasing(0.45f, 0f, 0.25f, 1f)

// 头像框 flicker 的关键帧位置与对应透明度。
private val FlickerAt = floatArrayOf(0f, 0.09f, 0.10f, 0.12f, 0.13f, 0.44f, 0.45f, 0.47f, 0.48f, 1f)
/**
 * Read index by index with FlickerAt, so both arrays must keep the same length and FlickerAt must
 * stay strictly ascending, because keyframes divides by the gap between neighbouring positions.
 */
private val FlickerOpacity = floatArrayOf(1f, 1f, 0.35f, 0.80f, 1f, 1f, 0.50f, 1f, 0.70f, 1f)

// 闪光带的水平斜切角（度），CSS skewX(-16deg)。
private const val SHIMMER_SKEW = -16f

/**
 * Creates a clock only when some layer animates; callers pass null otherwise, and the draw code
 * then uses t = 0.
 */
@Composable
private fun rememberSkinClock(): State<Float> {
    val transition = rememberInfiniteTransition(label = "skin")
    // The tween lasts 3,600,000 ms and runs from 0 to 3600, so the value is elapsed seconds,
    // restarting from 0 each hour.
    return transition.animateFloat(
        initialValue = 0f,
        // 以秒计，3600 秒一轮。
        targetValue = 3600f,
        animationSpec = infiniteRepeatable(tween(3_600_000, easing = LinearEasing), RepeatMode.Restart),
        label = "skinT",
    )
}

/** 一个 CSS 动画周期内的进度（0..1），delay 为起始偏移，作用在共同时钟上。 */
private fun cycle(t: Float, duration: Float, delay: Float): Float {
    // The result is always in [0,1), even for negative x, because floor rounds down. With a
    // negative delay the cycle starts ahead: t = 0, delay = -1.8, duration = 8 gives x = 0.225.
    val x = (t - delay) / duration
    return x - floor(x)
}

/** animation-direction: alternate —— 奇数轮反向，再套 ease-in-out。 */
private fun alternate(t: Float, duration: Float, delay: Float): Float {
    val x = (t - delay) / duration
    val i = floor(x)
    var f = x - i
    // The parity test also works for negative rounds. Kotlin's % keeps the sign, so i = -1 gives
    // -1, which is not 0, and the round counts as reversed. Example: x = 1.25 gives i = 1 and f =
    // 0.75 before easing.
    if (i.toLong() % 2L != 0L) f = 1f - f
    return CssEase.transform(f)
}

/** 往返但不套 ease-in-out，由调用方分段缓动。 */
private fun pingPong(t: Float, duration: Float, delay: Float): Float {
    // Gives the same triangle wave as alternate without easing, so Burn can split one sweep into
    // two separately eased segments.
    val x = (t - delay) / duration
    val i = floor(x)
    var f = x - i
    if (i.toLong() % 2L != 0L) f = 1f - f
    return f
}

/** CSS keyframes：在 frames（0..1，升序）之间线性插值 values。 */
private fun keyframes(c: Float, frames: FloatArray, values: FloatArray): Float {
    // The value c is expected in 0..1 with frames[0] = 0. The first frame at or past c selects the
    // segment. Example with the flicker tables: c = 0.11 lies between 0.10 and 0.12, giving
    // lerp(0.35, 0.80, 0.5) = 0.575. Anything past the last frame returns the last value.
    for (i in 1 until frames.size) {
        if (c <= frames[i]) {
            val a = frames[i - 1]
            return lerp(values[i - 1], values[i], (c - a) / (frames[i] - a))
        }
    }
    return values.last()
}

/** 把 seed 折成 0..8 的相位步。 */
private fun seedStep(seed: Long): Int = (((seed % 9) + 9) % 9).toInt()

/**
 * 模糊画笔：CSS filter blur(Bpx) 近似为 BlurMaskFilter，高斯标准差 ≈ B/2。API28 以下不做模糊，
 * 改为整体降低透明度。
 */
private fun blurPaint(color: Color, cssBlurPx: Float, stroke: Float = 0f): Paint {
    // Each call makes a new android Paint, so callers build these once in a cache block rather
    // than per frame.
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    // Example: a 9dp blur at density 2 is 18px, so sigma = (9 − 0.5) / 0.57735 ≈ 14.7. A mask
    // filter is applied only when sigma exceeds 0.5, which needs a CSS blur above about 1.58px.
    val sigma = (cssBlurPx / 2f - 0.5f) / 0.57735f // 标准差 B/2 换算成 BlurMaskFilter 半径
    if (sigma > 0.5f && BlurSupported) {
        p.maskFilter = BlurMaskFilter(sigma, BlurMaskFilter.Blur.NORMAL)
    }
    // Without blur support, a layer that would have been blurred is drawn sharp at 40% of its
    // alpha. Small blurs keep full alpha in both cases.
    val alphaMul = if (sigma > 0.5f && !BlurSupported) 0.4f else 1f
    p.color = color.copy(alpha = color.alpha * alphaMul).toArgb()
    // A positive stroke turns the paint into an outline of that width. The breathe inner edge uses
    // this with a 24dp stroke.
    if (stroke > 0f) {
        p.style = Paint.Style.STROKE
        p.strokeWidth = stroke
    }
    return p
}

/**
 * Fixed when the file's top-level values initialize. It decides both blurPaint's fallback and the
 * avatar glow's switch to a radial gradient.
 */
private val BlurSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

/**
 * Draws through the native canvas so the android Paint, including any BlurMaskFilter, is used as
 * is. alphaMul only lowers alpha. The previous alpha is restored after the draw because these
 * paints are cached and reused every frame.
 */
private fun DrawScope.drawNative(path: Path, paint: Paint, alphaMul: Float = 1f) {
    val prev = paint.alpha
    if (alphaMul < 1f) paint.alpha = (prev * alphaMul.coerceIn(0f, 1f)).roundToInt()
    drawContext.canvas.nativeCanvas.drawPath(path.asAndroidPath(), paint)
    paint.alpha = prev
}

/**
 * Builds a fresh Path from the shape's outline at the given size, so a shape can be resized for
 * shadow spread or glow before being moved.
 */
private fun outlinePath(shape: Shape, size: Size, density: Density, dir: LayoutDirection): Path =
    Path().apply { addOutline(shape.createOutline(size, dir, density)) }

// ---------- pattern：预渲染单格瓦片，画笔 ShaderBrush(Repeated) 铺开 ----------

// 按参数缓存，满 64 个时淘汰最早放入的一个。
private val patternBrushes = LinkedHashMap<String, ShaderBrush>()

/**
 * Returns null when patternTile has no tile for the key. Otherwise the bitmap is sized to the tile
 * scaled by pattern.scale and density, with at least 1px per side. Example: a 24×24 tile at scale
 * 1.5 and density 2 becomes 72×72px, and the glyph is drawn with a 3× transform.
 */
fun patternBrush(pattern: SkinPattern, density: Float): ShaderBrush? {
    val tile = patternTile(pattern.key) ?: return null
    // Every input that changes the rendered pixels is part of the key, so two bubbles with equal
    // pattern settings share one bitmap and shader.
    val key = "${pattern.key}|${pattern.color.value}|${pattern.opacity}|${pattern.scale}|$density"
    patternBrushes[key]?.let { return it }
    val w = max(1, (tile.width * pattern.scale * density).roundToInt())
    val h = max(1, (tile.height * pattern.scale * density).roundToInt())
    val bitmap = ImageBitmap(w, h)
    val scope = CanvasDrawScope()
    scope.draw(Density(density), LayoutDirection.Ltr, Canvas(bitmap), Size(w.toFloat(), h.toFloat())) {
        withTransform({ scale(w / tile.width.toFloat(), h / tile.height.toFloat(), Offset.Zero) }) {
            drawGlyphLayers(tile.glyph, pattern.color, pattern.opacity)
        }
    }
    // Repeated in both directions, so a drawRect of any size tiles the pattern from the draw
    // origin.
    val brush = ShaderBrush(ImageShader(bitmap, TileMode.Repeated, TileMode.Repeated))
    // LinkedHashMap keeps insertion order, so keys.first() is the oldest entry. Lookups do not
    // reorder entries.
    if (patternBrushes.size >= 64) patternBrushes.remove(patternBrushes.keys.first())
    patternBrushes[key] = brush
    return brush
}

// ---------- 装饰动效 transform ----------

/** 以 (0,0) 为挂件中心，套上各自的 sway/pulse/twitch/flap/float/blink/twinkle/burn 变换；block 收到透明度。 */
private inline fun DrawScope.withMotion(
    motion: OrnamentMotion?,
    t: Float,
    delay: Float,
    box: Float,
    density: Float,
    block: DrawScope.(alpha: Float) -> Unit,
) {
    // Every branch calls block exactly once. Only Blink and Twinkle pass an alpha other than 1.
    if (motion == null) return block(1f)
    when (motion) {
        OrnamentMotion.Twitch -> {
            // twitch keyframes: 84% 停 / 88% -9° / 92% +5° / 96% -3° / 100%
            val x = cycle(t, 6.5f, delay)
            // Stays at 0° for the first 84% of each 6.5 s cycle, then runs through four eased 4%
            // segments. Example: x = 0.86 is halfway into the first segment, so the rotation is
            // about −4.5°.
            val rotate = when {
                x < 0.84f -> 0f
                x < 0.88f -> lerp(0f, -9f, CssEase.transform((x - 0.84f) / 0.04f))
                x < 0.92f -> lerp(-9f, 5f, CssEase.transform((x - 0.88f) / 0.04f))
                x < 0.96f -> lerp(5f, -3f, CssEase.transform((x - 0.92f) / 0.04f))
                else -> lerp(-3f, 0f, CssEase.transform((x - 0.96f) / 0.04f))
            }
            withTransform({ rotate(rotate, Offset(0f, box * 0.42f)) }) { block(1f) } // 轴心在中心下方 0.42 box
        }
        OrnamentMotion.Sway -> {
            val r = lerp(-7f, 7f, alternate(t, 4.4f, delay))
            withTransform({ rotate(r, Offset.Zero) }) { block(1f) }
        }
        OrnamentMotion.Pulse -> {
            val s = lerp(0.94f, 1.08f, alternate(t, 3.2f, delay))
            withTransform({ scale(s, s, Offset.Zero) }) { block(1f) }
        }
        OrnamentMotion.Flap -> {
            val r = lerp(5f, -8f, alternate(t, 3.6f, delay))
            // Pivots about a point left of and below the ornament's centre, so the ornament swings
            // from that point rather than spinning in place.
            withTransform({ rotate(r, Offset(-box * 0.42f, box * 0.14f)) }) { block(1f) }
        }
        OrnamentMotion.Float -> {
            // Multiplied by density, so the bob is ±1.5dp whatever the screen.
            val dy = lerp(-1.5f, 1.5f, alternate(t, 4.8f, delay)) * density
            translate(top = dy) { block(1f) }
        }
        OrnamentMotion.Blink -> {
            // Fully visible for 56% of each 1.1 s cycle, then dimmed to 0.12 for the rest. There
            // is no fade between the two.
            val alpha = if (cycle(t, 1.1f, delay) < 0.56f) 1f else 0.12f
            block(alpha)
        }
        OrnamentMotion.Twinkle -> {
            val u = alternate(t, 3.6f, delay)
            val s = lerp(1f, 0.84f, u)
            val rot = lerp(0f, 10f, u)
            val a = lerp(1f, 0.6f, u)
            withTransform({ rotate(rot, Offset.Zero); scale(s, s, Offset.Zero) }) { block(a) }
        }
        OrnamentMotion.Burn -> {
            // burnTear：前 40% 压扁拉高，后 60% 回弹；斜切取角度的 tan。
            val x = pingPong(t, 1.6f, delay)
            // Example: x = 0.2 is in the tear phase with c = ease(0.5) = 0.5, giving sx = 0.97, sy
            // = 1.04 and a −1.5° skew.
            val tear = x < 0.4f
            val c = CssEase.transform(if (tear) x / 0.4f else (x - 0.4f) / 0.6f)
            val sx = if (tear) lerp(1f, 0.94f, c) else lerp(0.94f, 1.04f, c)
            val sy = if (tear) lerp(1f, 1.08f, c) else lerp(1.08f, 0.95f, c)
            val skewDeg = if (tear) lerp(0f, -3f, c) else lerp(-3f, 3f, c)
            val skewTan = tan(Math.toRadians(skewDeg.toDouble())).toFloat()
            withTransform({
                // The translate, scale, skew and translate-back sequence pivots the squash and
                // skew about a point 0.42 box below the centre instead of the origin.
                translate(top = box * 0.42f)
                scale(sx, sy, Offset.Zero)
                transform(Matrix().also { it.values[4] = skewTan }) // skewX(deg) ≡ x' = x + tan(deg)·y
                translate(top = -(box * 0.42f))
            }) { block(1f) }
        }
    }
}

// ---------- 气泡皮肤 ----------

/**
 * 气泡皮肤：阴影、底色、花纹、动效层、边角挂件与边框。[shape] 应与气泡本体同形；
 * [seed] 错开相位，同一张皮的多个气泡不同步。系统「减弱动效」时全部静帧。
 */
@Composable
internal fun Modifier.bubbleSkin(
    skin: BubbleSkin,
    paint: SkinPaint,
    shape: Shape,
    seed: Long = 0L,
): Modifier {
    // Each flag below is false under reduced motion, so then there is no clock and everything is
    // drawn once at t = 0.
    val reduced = rememberReducedMotion()
    val dark = KcTheme.colors.isDark
    val density = LocalDensity.current.density
    // Flow also requires a gradient fill, since drifting a solid colour would change nothing.
    val flow = !reduced && skin.animation == BubbleAnimation.Flow && isGradient(paint.fill)
    val shimmer = !reduced && skin.animation == BubbleAnimation.Shimmer
    val breathe = !reduced && skin.animation == BubbleAnimation.Breathe
    val scan = !reduced && skin.animation == BubbleAnimation.Scan
    val animatedOrn = !reduced && skin.ornaments.any { it.animated }
    val animates = flow || shimmer || breathe || scan || animatedOrn
    val clock = if (animates) rememberSkinClock() else null
    val seedN = seedStep(seed)
    // A seed step of 0..8 moves the skin's start by 0 to −7.2 seconds. Example: a seed of −1 folds
    // to step 8, giving a phase of −7.2 s.
    val skinPhase = -(seedN * 0.9f)

    // 底/边框画笔按皮肤参数缓存，逐帧只读。
    val bg = remember(paint) { toBrush(paint.fill) }
    // This is the same brush as bg, kept separate so the flow layer exists only while flow is on.
    val flowBrush = remember(paint, flow) { if (flow) toBrush(paint.fill) else null }
    val patternBrush = remember(paint.pattern, density) { paint.pattern?.let { patternBrush(it, density) } }

    val ornaments = skin.ornaments
    // Parallel to ornaments by index; a null glyph means that ornament is skipped at draw time.
    val ornGlyphs = remember(ornaments) { ornaments.map { ornamentGlyph(it.key) } }

    // 上下 margin 写在 modifier 链外侧（≡ CSS margin）。
    val body = if (skin.marginTop > 0 || skin.marginBottom > 0) {
        // Padding sits before the draw modifiers, so everything below draws inside the padded area
        // and the margin stays empty.
        this.padding(top = skin.marginTop.dp, bottom = skin.marginBottom.dp)
    } else {
        this
    }

    // This cache builds the shadow paths and base fill. It contains no clock read, so it does not
    // redraw per frame.
    var m = body.drawWithCache {
        val path = outlinePath(shape, size, this, layoutDirection)
        // CSS box-shadow：各层独立 offset+blur+spread；spread 按轮廓外扩，clipPath(Difference) 只在气泡外侧画影。
        // CSS box-shadow 列表第一项叠在最顶，故倒序画。
        val shadowLayers = paint.shadows.asReversed().map { sh ->
            val spreadPx = sh.spread * density
            // Spread grows each side by spreadPx, and the translate moves the path back by
            // spreadPx so it stays centred before the x/y offset. Example: 2dp spread at density 3
            // turns a 200px width into 212px, shifted by x·3 − 6.
            val shapePath = outlinePath(
                shape,
                Size(max(0f, size.width + 2f * spreadPx), max(0f, size.height + 2f * spreadPx)),
                this,
                layoutDirection,
            )
            shapePath.translate(Offset(sh.x * density - spreadPx, sh.y * density - spreadPx))
            shapePath to blurPaint(sh.color, sh.blur * density)
        }
        onDrawBehind {
            if (shadowLayers.isNotEmpty()) {
                clipPath(path, ClipOp.Difference) {
                    shadowLayers.forEach { (sp, p) -> drawNative(sp, p) }
                }
            }
            // The base fill is drawn after the shadows, so the bubble covers any shadow that
            // reaches into it. The clip already keeps shadows outside.
            drawPath(path, bg)
        }
    }
    // Wraps the animated draw modifier in its own graphics layers on both sides, so per-frame
    // redraws driven by the clock are recorded apart from the static base and the border.
    if (animates) m = m.graphicsLayer() // 动效时单独成层

    m = m.drawWithCache {
        drawSkinCache(
            shape, breathe, density, paint, shimmer, dark, scan, clock, skinPhase, flowBrush, patternBrush,
            ornaments, ornGlyphs, reduced, seedN, this,
        )
    }
    if (animates) m = m.graphicsLayer()

    // 气泡边框：与气泡同形的实线描边。
    paint.border?.let { b ->
        val (color, width) = b
        // Added last, so the border is drawn over every skin layer and ornament.
        m = m.border(
            width = width.dp,
            color = color,
            shape = shape,
        )
    }
    return m
}
/** The cached layers of [bubbleSkin] drawn over the base: breathe glow, flow, pattern, shimmer, scan and ornaments. */
internal fun drawSkinCache(
    shape: Shape, breathe: Boolean, density: Float, paint: SkinPaint, shimmer: Boolean, dark: Boolean, scan: Boolean,
    clock: State<Float>?, skinPhase: Float, flowBrush: Brush?, patternBrush: ShaderBrush?, ornaments: List<BubbleOrnament>,
    ornGlyphs: List<Glyph?>, reduced: Boolean, seedN: Int, scope: CacheDrawScope,
): DrawResult = with(scope) {
    // Everything built here depends only on size and the passed settings. The per-frame work is
    // left to drawSkinContent.
    val w = size.width
    val h = size.height
    val path = outlinePath(shape, size, this, layoutDirection)
    // breathe：贴轮廓的 2dp 模糊 + 外扩 1dp 的 9dp 模糊两层外发光。
    val breatheLayers = if (breathe) {
        // Grows the outline by one density unit on each side and moves it back by the same amount,
        // so the wider glow is centred on the bubble.
        val outer = outlinePath(shape, Size(w + 2f * density, h + 2f * density), this, layoutDirection)
        outer.translate(Offset(-density, -density))
        listOf(
            path to blurPaint(paint.glow.copy(alpha = 0.8f), 2f * density),
            outer to blurPaint(paint.glow.copy(alpha = 0.7f), 9f * density),
        )
    } else {
        emptyList()
    }
    // breathe 的白色内描边。
    val breatheInnerPaint = if (breathe) blurPaint(Color.White.copy(alpha = 0.2f), 12f * density, 24f * density) else null
    val shimmerW = w * 0.52f // 闪光带宽度
    // The gradient is centred on x = 0, transparent at both edges and brightest in the middle, so
    // the draw step can place the band by translating its centre.
    val shimmerBrush = if (shimmer) {
        val mid = Color.White.copy(alpha = if (dark) 0.16f else 0.3f)
        Brush.horizontalGradient(
            0f to Color.White.copy(alpha = 0f),
            0.5f to mid,
            1f to Color.White.copy(alpha = 0f),
            startX = -shimmerW / 2f,
            endX = shimmerW / 2f,
        )
    } else {
        null
    }
    // About −0.287 for −16°. It is used as the horizontal skew factor x' = x + tan·y.
    val tanSkew = tan(Math.toRadians(SHIMMER_SKEW.toDouble())).toFloat()
    val scanH = h * 0.36f // 扫描带高度
    // Fades from transparent at the band's top to 34% of the text alpha at its bottom edge, in the
    // text colour.
    val scanBrush = if (scan) {
        Brush.verticalGradient(
            0f to paint.text.copy(alpha = 0f),
            0.7f to paint.text.copy(alpha = paint.text.alpha * 0.22f),
            1f to paint.text.copy(alpha = paint.text.alpha * 0.34f),
            startY = 0f,
            endY = scanH,
        )
    } else {
        null
    }
    onDrawWithContent {
        drawSkinContent(
            clock, breathe, skinPhase, path, breatheInnerPaint, flowBrush, patternBrush, shimmerBrush, scanBrush,
            breatheLayers, ornaments, w, h, shimmerW, tanSkew, scanH, ornGlyphs, density, reduced, seedN, this,
        )
    }
}

/** One frame of [drawSkinCache]'s layers at the clock's current time. */
internal fun drawSkinContent(
    clock: State<Float>?, breathe: Boolean, skinPhase: Float, path: Path, breatheInnerPaint: Paint?, flowBrush: Brush?,
    patternBrush: ShaderBrush?, shimmerBrush: Brush?, scanBrush: Brush?, breatheLayers: List<Pair<Path, Paint>>,
    ornaments: List<BubbleOrnament>, w: Float, h: Float, shimmerW: Float, tanSkew: Float, scanH: Float,
    ornGlyphs: List<Glyph?>, density: Float, reduced: Boolean, seedN: Int, scope: ContentDrawScope,
) = with(scope) {
    // Without a clock, every time-based layer is drawn at its t = 0 position, shifted only by the
    // seed phase.
    val t = clock?.value ?: 0f
    // ---- breathe：外发光透明度 0.2↔1 往返
    if (breathe) {
        // Both the outer glow and the inner band use this alpha. The outer layers are clipped to
        // outside the bubble and the inner band to inside it.
        val alpha = lerp(0.2f, 1f, alternate(t, 4.5f, skinPhase))
        clipPath(path, ClipOp.Difference) {
            breatheLayers.forEach { (p, pt) -> drawNative(p, pt, alpha) }
        }
        breatheInnerPaint?.let {
            clipPath(path, ClipOp.Intersect) {
                drawNative(path, it, alpha)
            }
        }
    }
    // Skips the clip entirely when none of these layers exist.
    if (flowBrush != null || patternBrush != null || shimmerBrush != null || scanBrush != null) {
        clipPath(path, ClipOp.Intersect) {
            // ---- fill=flow：在气泡轮廓内画一层放大的漂移渐变，盖在静态底之上。
            if (flowBrush != null) {
                val u = alternate(t, 13f, skinPhase)
                // The rect below is 2.2w wide and starts 0.6w left of the bubble. A drift of at
                // most ±0.374w therefore keeps the bubble fully covered. Example: w = 200 gives a
                // 440px rect shifted by up to ±74.8px.
                val dx = lerp(-0.17f, 0.17f, u) * w * 2.2f
                val dy = lerp(-0.12f, 0.12f, u) * h * 2.2f
                inset(-0.6f * w + dx, -0.6f * h + dy, -0.6f * w - dx, -0.6f * h - dy) {
                    drawRect(flowBrush)
                }
            }
            // ---- pattern：预渲染瓦片重复平铺
            patternBrush?.let { drawRect(it) }
            // ---- shimmer：每 8 秒一轮，前 68% 停在左外侧，余下 32% 斜光带自左向右扫过。
            if (shimmerBrush != null) {
                val x = cycle(t, 8f, skinPhase)
                // The band centre moves from −0.9·shimmerW to 2.9·shimmerW. Example: x = 0.84 is
                // halfway through the sweep, so pos = −1.4 + 3.8·ease(0.5).
                val pos = if (x < 0.68f) -1.4f else lerp(-1.4f, 2.4f, ShimmerEase.transform((x - 0.68f) / 0.32f))
                withTransform({ translate(shimmerW / 2f + pos * shimmerW, h / 2f) }) {
                    // withTransform saves and restores the canvas, so this native skew is undone
                    // after the band is drawn. The rect is 1.6h tall so the skewed band still
                    // spans the whole height.
                    drawContext.canvas.nativeCanvas.skew(tanSkew, 0f)
                    drawRect(shimmerBrush, topLeft = Offset(-shimmerW / 2f, -0.8f * h), size = Size(shimmerW, 1.6f * h))
                }
            }
            // ---- scan：每 5 秒一轮，前 60% 扫描带自上而下移过，其余时间停在下方。
            if (scanBrush != null) {
                val x = cycle(t, 5f, skinPhase)
                // The band's top goes from −1.1 band heights (fully above) to 2.9 band heights.
                // Since scanH = 0.36h, that ends at about 1.04h, just below the bubble, where it
                // rests until the cycle restarts.
                val k = lerp(-1.1f, 2.9f, min(1f, x / 0.6f)) * scanH
                translate(top = k) {
                    drawRect(scanBrush, size = Size(w, scanH))
                }
            }
        }
    }
    // The skin layers above sit under the text, and ornaments below draw over it.
    drawContent() // 气泡正文文字

    // ---- 装饰挂件画在正文之上；边距 -min(s*0.38,7) / -max(s*0.4, s-8)；Twitch/Flap/Burn 在气泡上不动。
    ornaments.forEachIndexed { idx, o ->
        val glyph = ornGlyphs[idx] ?: return@forEachIndexed
        // corner must have at least two characters: 't' first means top (anything else is bottom),
        // and 'l' second means left (anything else is right).
        val s = o.size * density
        val marginX = min(o.size * 0.38f, 7f) * density
        // Example: an ornament of size 20 gets marginX = min(7.6, 7) = 7dp and marginY = max(8,
        // 12) = 12dp. At the top left it sits 7dp left of and 12dp above the bubble, overlapping
        // it by 13dp and 8dp.
        val marginY = max(o.size * 0.4f, o.size - 8f) * density
        val x = if (o.corner[1] == 'l') -marginX else w - s + marginX
        val y = if (o.corner[0] == 't') -marginY else h - s + marginY
        val motion = if (o.animated && !reduced) ornamentMotion(o.key)
            .takeIf { it != OrnamentMotion.Twitch && it != OrnamentMotion.Flap && it != OrnamentMotion.Burn } else null
        // Each ornament index adds 4 steps, so neighbours start at different points. Example:
        // seedN = 2 and idx = 1 give step 6, a −3.6 s delay.
        val phase = -(((seedN + idx * 4) % 9) * 0.6f)
        // Motions pivot about (0,0), so the origin is moved to the ornament's centre first and
        // moved back by −s/2 before the glyph is drawn in its 0..s box.
        translate(x + s / 2f, y + s / 2f) {
            withMotion(motion, t, phase, s, density) { alpha ->
                val off = -s / 2f
                translate(off, off) {
                    drawOrnamentGlyph(glyph, o.color, s, density, alpha = alpha)
                }
            }
        }
    }
}

// ---------- 头像框装饰 ----------

private fun DrawScope.drawFramePiece(
    glyphs: List<Glyph?>,
    size: Float,
    reduced: Boolean,
    box: Float,
    density: Float,
    idx: Int,
    piece: FramePiece,
    t: Float,
    delay: Float,
) {
    // size is the frame's unit, so piece.size is in fortieths of the avatar's shorter side, while
    // x and y are fractions of box from the avatar's top-left.
    val glyph = glyphs[idx] ?: return
    val s = piece.size * size
    // Unlike bubble ornaments, frame pieces keep every motion, including Twitch, Flap and Burn.
    val motion = if (piece.animated && !reduced) ornamentMotion(piece.key) else null
    // The piece is first moved and turned, then mirrored if needed, then animated, so the motion
    // follows the piece's own rotated and mirrored axes.
    withTransform({
        translate(piece.x * box, piece.y * box)
        rotate(piece.turn, Offset.Zero)
        if (piece.mirror) scale(-1f, 1f, Offset.Zero) // 镜像
    }) {
        withMotion(motion, t, delay, s, density) { alpha ->
            val off = -s / 2f
            translate(off, off) {
                drawOrnamentGlyph(glyph, piece.color, s, density, alpha = alpha)
            }
        }
    }
}

/**
 * 头像框：外发光、环形底（可旋转渐变）、扫光与前后挂件。[seed] 错开相位。
 */
@Composable
internal fun Modifier.frameDecor(frame: AvatarFrame, rounded: Boolean, seed: Long = 0L): Modifier {
    val reduced = rememberReducedMotion()
    val paint = frame.paint(KcTheme.colors.isDark)
    val density = LocalDensity.current.density
    // Spin needs a gradient fill, and pulse needs a glow colour, because each one animates that
    // part.
    val spin = !reduced && frame.animation == FrameAnimation.Spin && isGradient(paint.fill)
    val shimmer = !reduced && frame.animation == FrameAnimation.Shimmer
    val pulse = !reduced && frame.animation == FrameAnimation.Pulse && paint.glow != null
    val flicker = !reduced && frame.animation == FrameAnimation.Flicker
    val animatedPieces = !reduced && frame.pieces.any { it.animated }
    val animates = spin || shimmer || pulse || flicker || animatedPieces
    val clock = if (animates) rememberSkinClock() else null
    val seedN = seedStep(seed)
    val framePhase = -(seedN * 0.9f)

    val bg = remember(paint.fill) { toBrush(paint.fill) }
    val spinBrush = remember(paint.fill, spin) { if (spin) toBrush(paint.fill) else null }
    // A white band in the last third of the turn, brightest at 0.86, transparent elsewhere. It is
    // rotated at draw time to sweep round the ring.
    val shineBrush = remember(shimmer) {
        if (shimmer) {
            CssConicBrush(
                0f,
                listOf(
                    0f to Color.White.copy(alpha = 0f),
                    0.66f to Color.White.copy(alpha = 0f),
                    0.86f to Color.White.copy(alpha = 0.92f),
                    1f to Color.White.copy(alpha = 0f),
                ),
            )
        } else {
            null
        }
    }

    val pieces = frame.pieces
    val pieceGlyphs = remember(pieces) { pieces.map { ornamentGlyph(it.key) } }

    // The layer is added before the draw modifier, so the glow and pieces drawn outside the
    // avatar's bounds land in this layer.
    var m = if (animates) graphicsLayer() else this // 动效时单独成层
    m = m.drawWithCache {
        drawAvatarFrameCache(
            frame, rounded, density, paint, clock, flicker, framePhase, pieces, reduced, seedN, pieceGlyphs, pulse,
            bg, spinBrush, shineBrush, this,
        )
    }
    return m
}
/** The cached frame layers of [frameDecor]: glow, ring, shimmer and the back and front pieces. */
internal fun drawAvatarFrameCache(
    frame: AvatarFrame, rounded: Boolean, density: Float, paint: FramePaint, clock: State<Float>?, flicker: Boolean,
    framePhase: Float, pieces: List<FramePiece>, reduced: Boolean, seedN: Int, pieceGlyphs: List<Glyph?>, pulse: Boolean,
    bg: Brush, spinBrush: Brush?, shineBrush: CssConicBrush?, scope: CacheDrawScope,
): DrawResult = with(scope) {
    val minDim = size.minDimension
    // Frame sizes are in fortieths of the avatar. Example: minDim = 80px gives unit = 2. Width 3
    // and gap 1 then give offset = 8, w = 6 and total = 96. When rounded, the radius is 0.28·80 +
    // 8 = 30.4.
    val unit = minDim / 40f
    val offset = (frame.gap + frame.width) * unit // 框向外扩出的距离
    val w = frame.width * unit
    // 框本体的环形 path：Even-Odd 两个圆角矩形挖空成环。
    val total = minDim + 2f * offset
    // With rounded, the corner radius is 0.28·minDim + offset (48.6 px in the example above).
    // Otherwise it is total/2, a full round.
    val ringRadius = if (rounded) 0.28f * minDim + offset else total / 2f
    // With no gap the ring's inner edge would sit exactly on the avatar edge, so it is pulled
    // 0.6dp inward to overlap the avatar.
    val wi = w + if (frame.gap == 0f) 0.6f * density else 0f
    val ringPath = Path().apply {
        fillType = PathFillType.EvenOdd
        addRoundRect(RoundRect(0f, 0f, total, total, CornerRadius(ringRadius)))
        // Even-odd filling turns the overlap with the outer rect into a hole, leaving only the
        // band between the two rounded rects.
        addRoundRect(
            RoundRect(wi, wi, total - wi, total - wi, CornerRadius(max(0f, ringRadius - wi))),
        )
    }
    // 框的整体外轮廓，外发光只画在它之外。
    val outline = Path().apply {
        addRoundRect(RoundRect(0f, 0f, total, total, CornerRadius(ringRadius)))
    }
    // 外发光：模糊画笔画外扩的圆角矩形；不支持模糊时退化为径向渐变。
    val glowLayer = paint.glow?.let { (color, blurK) ->
        val blurPx = blurK * unit
        val pad = 0.1f * blurPx
        val halo = Path().apply {
            addRoundRect(RoundRect(-pad, -pad, total + pad, total + pad, CornerRadius(ringRadius + pad)))
        }
        // The radial stop at (total/2)/r is full colour and fades to transparent on both sides.
        // Example: blurPx = 12 and total = 96 give r = 60, so the stop is at 0.8.
        val r = total / 2f + blurPx
        val glowGradient = Brush.radialGradient(
            0f to color.copy(alpha = 0f),
            (total / 2f) / r to color,
            1f to color.copy(alpha = 0f),
            center = Offset(total / 2f, total / 2f),
            radius = r,
        )
        Triple(halo, blurPaint(color, blurPx), glowGradient)
    }
    onDrawWithContent {
        val t = clock?.value ?: 0f
        // flicker：整框透明度按关键帧闪烁
        val flickerOpacity = if (flicker) {
            // The flicker value multiplies the glow, the ring and the shine, but not the avatar or
            // the pieces.
            keyframes(cycle(t, 4.2f, framePhase), FlickerAt, FlickerOpacity)
        } else {
            1f
        }
        // A negative inset enlarges the area and moves the origin to (−offset, −offset), so the
        // ring and glow coordinates 0..total are centred on the avatar.
        inset(-offset) {
            glowLayer?.let { (halo, glowPaint, glowGradient) ->
                val alpha = (if (pulse) lerp(0.3f, 1f, alternate(t, 3.8f, framePhase)) else 1f) * flickerOpacity
                clipPath(outline, ClipOp.Difference) {
                    if (BlurSupported) {
                        drawNative(halo, glowPaint, alpha)
                    } else {
                        // The gradient is drawn over a 3·total square starting one total up and
                        // left, with the clip keeping only the part outside the ring.
                        drawRect(glowGradient, topLeft = Offset(-total, -total), size = Size(3f * total, 3f * total), alpha = alpha)
                    }
                }
            }
        }
        // back 挂件垫在头像底下。
        var backCount = 0
        pieces.forEachIndexed { idx, piece ->
            if (piece.back) {
                // Delays count only back pieces, in steps of 2, while front pieces use steps of 4
                // plus 1, so the two groups rarely share a phase.
                drawFramePiece(pieceGlyphs, unit, reduced, minDim, density, idx, piece, t, -(((seedN + backCount * 2) % 9) * 0.6f))
                backCount++
            }
        }
        // Draws the avatar between the back pieces and the ring.
        drawContent()
        inset(-offset) {
            if (spinBrush != null) {
                clipPath(ringPath, ClipOp.Intersect) {
                    rotate(cycle(t, 12f, framePhase) * 360f, Offset(total / 2f, total / 2f)) {
                        // The square grows to 1.42·total with a half-side of 0.71·total, more than
                        // the 0.707·total half-diagonal, so at any angle the rotated square still
                        // covers the ring.
                        inset(total * -0.21f) {
                            drawRect(spinBrush, alpha = flickerOpacity)
                        }
                    }
                }
            } else {
                drawPath(ringPath, bg, alpha = flickerOpacity)
            }
            // shimmer：每 7 秒一轮，62% 起扫光带淡入并由 -40° 转到 320°，94% 后淡出。
            if (shineBrush != null) {
                val c = cycle(t, 7f, framePhase)
                val alpha = when {
                    c < 0.62f -> 0f
                    c < 0.68f -> ShineEase.transform((c - 0.62f) / 0.06f)
                    c < 0.94f -> 1f
                    else -> 1f - ShineEase.transform((c - 0.94f) / 0.06f)
                }
                // From 62% to the end the angle goes from −40° to 320°, one full turn, while the
                // alpha fades in over 62–68% and fades out after 94%.
                val angle = if (c < 0.62f) -40f else lerp(-40f, 320f, ShineEase.transform((c - 0.62f) / 0.38f))
                // Nothing is drawn while the shine is invisible, which covers most of each 7 s
                // cycle.
                if (alpha > 0f) {
                    clipPath(ringPath, ClipOp.Intersect) {
                        rotate(angle, Offset(total / 2f, total / 2f)) {
                            inset(total * -0.21f) {
                                drawRect(shineBrush, alpha = alpha * flickerOpacity)
                            }
                        }
                    }
                }
            }
        }
        // 其余挂件画在框之上。
        var frontCount = 0
        pieces.forEachIndexed { idx, piece ->
            if (!piece.back) {
                // Front pieces are drawn last, over the ring and the shine.
                drawFramePiece(pieceGlyphs, unit, reduced, minDim, density, idx, piece, t, -(((seedN + frontCount * 4 + 1) % 9) * 0.6f))
                frontCount++
            }
        }
    }
}

/**
 * f is not clamped, so values outside 0..1 extrapolate. Callers keep f in range with cycle, min or
 * easing.
 */
private fun lerp(a: Float, b: Float, f: Float): Float = a + (b - a) * f
