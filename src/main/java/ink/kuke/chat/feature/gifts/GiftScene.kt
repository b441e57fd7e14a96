/*
 * Turns incoming gift messages into animated overlays drawn on a Compose Canvas. giftEffectOf
 * pulls a GiftEffect out of a message's metadata. GiftArrivals scans a message list for ids it has
 * not seen before and hands effects of tier 2 or more to a GiftStage. The stage's current effect
 * is drawn by GiftStageArea when its tier is exactly 2, or by GiftStageFullscreen when it is 3 or
 * more. Each overlay owns a linear 0-to-1 progress value from rememberProgress and reports
 * completion through stage.finish with the effect id. All drawing is a pure function of that
 * progress: seg and fade cut it into timed windows, and the deterministic noise hash varies each
 * particle.
 */
package ink.kuke.chat.feature.gifts

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.ui.components.rememberReducedMotion
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * Builds the stage from the negated reduced-motion flag. Keying remember on that flag discards the
 * old stage, and its state, whenever the setting flips.
 */
@Composable
fun rememberGiftStage(): GiftStage {
    val reduced = rememberReducedMotion()
    return remember(reduced) { GiftStage(!reduced) }
}

// ---------------------------------------------------------------------------
// Detection — gift message → tier/effect
// ---------------------------------------------------------------------------

fun giftEffectOf(message: Message): GiftEffect? {
    // Only non-recalled messages of type gift qualify. Any missing or mistyped field on the way to
    // a numeric id yields null, so the caller plays nothing.
    if (message.type != "gift" || message.isRecalled) return null
    val gift = message.metadata?.get("gift") as? JsonObject ?: return null
    // The id is read from the primitive's text, so both a JSON number and a quoted numeric string
    // parse. A fractional or non-numeric id returns null.
    val id = (gift["id"] as? JsonPrimitive)?.content?.toLongOrNull() ?: return null
    val ref = parseGiftRef(gift["gift"])
    val itemRef = parseGiftItemRef(gift["item"])
    // The count is read as a double, truncated and floored at 1. "2.7" gives 2, "0" or "-3" gives
    // 1, and an absent or unparsable value also gives 1.
    val count = (gift["count"] as? JsonPrimitive)?.content?.toDoubleOrNull()
        ?.toInt()?.coerceAtLeast(1) ?: 1
    val toUser = parseGiftUser(gift["to_user"])
    // Fallbacks keep every field non-null: tier 1 (inline only), an empty icon and default display
    // names. When an item reference is present, its name wins and the count is forced to 1.
    return GiftEffect(
        id = id,
        tier = ref?.tier ?: 1,
        icon = ref?.icon.orEmpty(),
        name = itemRef?.name ?: ref?.name ?: "礼物",
        count = if (itemRef != null) 1 else count,
        fromName = message.senderName ?: "有人",
        toName = toUser?.name ?: "Ta",
    )
}

/**
 * Watch a message list for newly-arrived gift frames and fire them. Tier 2 and
 * above enqueue to the stage; tier 1 stays inline-only.
 */
@Composable
fun GiftArrivals(stage: GiftStage, messages: List<Message>) {
    // Ids already in the list at first composition are pre-seeded, so history loaded with the
    // screen never replays. Only ids that appear later can fire, and this set survives a restart
    // of the effect when the stage changes.
    val seen = remember { messages.mapTo(HashSet<Long>()) { it.id } }
    // rememberUpdatedState lets the long-lived coroutine read the newest list without restarting
    // on every recomposition.
    val latest = rememberUpdatedState(messages)
    LaunchedEffect(stage) {
        // snapshotFlow emits only when the pair of last id and size changes. An append or a
        // removal triggers a scan; an in-place edit that keeps both values the same does not.
        snapshotFlow { latest.value.lastOrNull()?.id to latest.value.size }.collect {
            // The whole list is rescanned on each emission. seen.add returns true only the first
            // time an id appears, so each message is considered at most once.
            latest.value.forEach { m ->
                if (seen.add(m.id)) {
                    // Tier 1 effects are marked seen here but never sent to the stage.
                    giftEffectOf(m)?.let { eff -> if (eff.tier >= 2) stage.play(eff) }
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Anchored overlay — tier 2 toss
// ---------------------------------------------------------------------------

@Composable
fun BoxScope.GiftStageArea(stage: GiftStage) {
    // Draws nothing unless the current effect is exactly tier 2. Tier 3 and up are handled by
    // GiftStageFullscreen, so a host that places both composables shows each effect once.
    val eff = stage.current?.takeIf { it.tier == 2 } ?: return
    // Keying on the id discards the previous effect's remembered progress, so a new effect starts
    // from 0 instead of inheriting a finished value.
    key(eff.id) {
        val done = { stage.finish(eff.id) }
        // t is a reader lambda rather than a Float, so the Canvas and the caption layer read the
        // animated value while drawing instead of during composition.
        val t = rememberProgress(eff, TossMs, done)
        val painter = rememberVectorPainter(giftVector(eff.icon))
        Box(Modifier.matchParentSize(), contentAlignment = Alignment.TopStart) {
            Canvas(Modifier.fillMaxSize()) { drawToss(this, t(), painter, eff.count) }
            Caption(eff, t, Modifier.align(Alignment.TopCenter).padding(top = 60.dp))
        }
    }
}

// ---------------------------------------------------------------------------
// Fullscreen overlay — tier 3 and up (grand / rocket / castle)
// ---------------------------------------------------------------------------

@Composable
fun BoxScope.GiftStageFullscreen(stage: GiftStage) {
    // Only tier 3 and above reach here. The icon string picks the scene, and any icon other than
    // rocket or castle falls back to the grand burst.
    val eff = stage.current?.takeIf { it.tier >= 3 } ?: return
    key(eff.id) {
        val done = { stage.finish(eff.id) }
        val t = rememberProgress(eff, GrandMs, done)
        // A back press, a tap anywhere and the end of the animation all call the same finish path
        // with this effect's id.
        BackHandler(onBack = done)
        val painter = rememberVectorPainter(giftVector(eff.icon))
        val kind = when (eff.icon) { "rocket" -> 1; "castle" -> 2; else -> 0 }
        // The full-size clickable skips the effect and keeps taps from reaching content
        // underneath. indication is null, so no ripple flashes.
        Box(
            Modifier.matchParentSize().clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = done,
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                val p = t()
                // The dark veil ramps in over the first 10% of the timeline, holds, and ramps out
                // from 86%. At full strength it reaches 0.62 opacity; for example, at p 0.93 fade
                // gives 0.5, so the veil is at 0.31.
                val veil = fade(p, 0f, 0.1f, 0.86f, 1f)
                drawRect(Color(0xFF0B0716).copy(alpha = veil * 0.62f))
                when (kind) {
                    1 -> drawRocket(this, p, painter)
                    2 -> drawCastle(this, p, painter, eff.count)
                    else -> drawGrand(this, p, painter, eff.count)
                }
            }
            // The caption sits above the skip hint, and both are lifted clear of the navigation
            // bar.
            Caption(
                eff,
                t,
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 64.dp),
            )
            // The tap-to-skip hint fades in slightly after the caption, during 0.15–0.3, and
            // leaves together with it from 0.86.
            Text(
                "点一下跳过",
                modifier = Modifier.align(Alignment.BottomCenter)
                    .navigationBarsPadding().padding(bottom = 28.dp)
                    .graphicsLayer { alpha = fade(t(), 0.15f, 0.3f, 0.86f, 1f) },
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 12.sp,
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Shared progress + caption
// ---------------------------------------------------------------------------

@Composable
private fun rememberProgress(eff: GiftEffect, ms: Int, onDone: () -> Unit): () -> Float {
    // The Animatable and the effect are both keyed by id, so a new effect gets a fresh value at 0
    // and its own animation job.
    val anim = remember(eff.id) { Animatable(0f) }
    LaunchedEffect(eff.id) {
        // Linear easing keeps progress proportional to elapsed time, and each scene applies its
        // own easing per window. With GrandMs at 2800, progress 0.5 is reached at 1400 ms.
        anim.animateTo(1f, tween(ms, easing = LinearEasing))
        // This runs only if the animation completes. If the key leaves composition first, the
        // coroutine is cancelled inside animateTo and onDone is skipped.
        onDone()
    }
    // Returning a reader instead of the value keeps recomposition from being driven by each frame.
    return { anim.value }
}

/**
 * A one-line pill showing the icon, sender, connector, recipient, gift name and an optional
 * multiplier, faded and dropped in on the shared progress.
 */
@Composable
private fun Caption(eff: GiftEffect, t: () -> Float, modifier: Modifier) {
    val kc = KcTheme.colors
    Row(
        modifier = modifier
            .padding(horizontal = 24.dp)
            .widthIn(max = 340.dp)
            .graphicsLayer {
                // Alpha ramps in over 0.06–0.18 and out over 0.86–1. The slide starts 18 dp up: at
                // p 0.06 easeOutBack gives 0, so the offset is -18 dp. At p 0.14 (x 0.5) it gives
                // about 1.088, so the pill sits about 1.6 dp below rest. From 0.22 it stays at
                // rest.
                val p = t(); alpha = fade(p, 0.06f, 0.18f, 0.86f, 1f)
                translationY = -18.dp.toPx() * (1f - easeOutBack(seg(p, 0.06f, 0.22f)))
            }
            .clip(CircleShape)
            .background(Color(0xFF1C1424).copy(alpha = 0.86f))
            .padding(start = 6.dp, top = 5.dp, end = 14.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GiftGlyph(eff.icon, 24.dp)
        // Sender and recipient both carry weight without fill. They take only their natural width,
        // but they shrink and ellipsize when the row reaches its 340 dp cap; the connector and
        // gift name are unweighted.
        Text(
            eff.fromName,
            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.W600,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 6.dp).weight(1f, fill = false),
        )
        // The connector's pink shade depends on the theme's dark flag.
        Text(
            " 送给 ", color = Color(if (kc.isDark) 0xFFFF93C4 else 0xFFFF8FC0),
            fontSize = 13.sp, fontWeight = FontWeight.W600,
        )
        Text(
            eff.toName,
            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.W600,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        Text(
            " ${eff.name}", color = Color.White.copy(alpha = 0.85f),
            fontSize = 13.sp, maxLines = 1,
        )
        // The multiplier appears only for counts above 1; giftEffectOf guarantees the count is at
        // least 1.
        if (eff.count > 1) {
            Text(
                " ×${eff.count}", color = Color(0xFFFFCB3D),
                fontSize = 14.sp, fontStyle = FontStyle.Italic, fontWeight = FontWeight.W800,
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Easing + helpers
// ---------------------------------------------------------------------------

private fun seg(t: Float, a: Float, b: Float) = ((t - a) / (b - a)).coerceIn(0f, 1f)
/**
 * seg, just above, maps t linearly onto [a, b] and clamps to 0..1; for example, seg(0.5, 0.3,
 * 0.82) is about 0.385. Every timed window in this file is built from it. The cubic easings map 0
 * to 0 and 1 to 1: the out form decelerates (0.5 gives 0.875) and the in form accelerates (0.5
 * gives 0.125).
 */
private fun easeOutCubic(x: Float) = 1f - (1f - x).pow(3)
private fun easeInCubic(x: Float) = x * x * x
/**
 * Back easing overshoots past 1 before settling. x 0.5 gives about 1.088, while x 0 and x 1 give
 * exactly 0 and 1. Callers use it for pop-in scales and slides.
 */
private fun easeOutBack(x: Float): Float {
    val c1 = 1.70158f; val c3 = c1 + 1f
    return 1f + c3 * (x - 1f).pow(3) + c1 * (x - 1f).pow(2)
}
/** Flat-trapezoid curve: ramp in over [aIn,bIn], hold, ramp out over [cOut,dOut]. */
private fun fade(t: Float, aIn: Float, bIn: Float, cOut: Float, dOut: Float): Float =
    minOf(seg(t, aIn, bIn), 1f - seg(t, cOut, dOut))

/**
 * Returns a deterministic value in [0, 1), the fractional part of a scaled sine. Equal seeds give
 * equal output on every frame, which keeps particle layouts stable while progress advances.
 */
private fun noise(seed: Float): Float {
    val s = kotlin.math.sin(seed * 12.9898f + 4.1414f) * 43758.5453f
    return s - kotlin.math.floor(s)
}

// ---------------------------------------------------------------------------
// Shapes / bursts / glyph helpers
// ---------------------------------------------------------------------------

private fun starPath(r: Float, inner: Float = 0.45f): Path = Path().apply {
    // Ten vertices sit 36° apart starting at -90°, so the first tip points up in y-down
    // coordinates. Even vertices lie at r and odd ones at r * inner. The path is centered on the
    // origin, so callers must translate it.
    for (k in 0 until 10) {
        val ang = (-90f + k * 36f) * PI.toFloat() / 180f
        val rr = if (k % 2 == 0) r else r * inner
        val x = cos(ang) * rr; val y = sin(ang) * rr
        if (k == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
}

/**
 * Draws a four-pointed sparkle. Each quadratic segment uses the center as its control point, which
 * pulls the sides inward into concave arcs between tips at distance r. Zero alpha or radius draws
 * nothing.
 */
private fun DrawScope.sparkle(c: Offset, r: Float, color: Color, alpha: Float) {
    if (alpha <= 0f || r <= 0f) return
    val p = Path().apply {
        moveTo(c.x, c.y - r)
        quadraticTo(c.x, c.y, c.x + r, c.y); quadraticTo(c.x, c.y, c.x, c.y + r)
        quadraticTo(c.x, c.y, c.x - r, c.y); quadraticTo(c.x, c.y, c.x, c.y - r)
        close()
    }
    drawPath(p, color, alpha)
}

/**
 * Confetti burst. 0 = dot, 1 = ribbon, 2 = star. Returns nothing; draws onto scope.
 */
private fun burst(
    scope: DrawScope, center: Offset, p: Float, n: Int, seed: Float, spread: Float,
    elements: IntArray, colors: List<Color>, gravity: Float = 0f, scale: Float = 1f,
) {
    // Nothing is drawn outside the open interval, so a burst is invisible before its window starts
    // and after it ends.
    if (p <= 0f || p >= 1f) return
    val ease = easeOutCubic(p)
    // Opacity stays high early and drops steeply near the end: p 0.5 gives about 0.78 and p 0.9
    // about 0.21.
    val alpha = 1f - p.pow(2.2f)
    for (i in 0 until n) {
        // Pieces are spaced evenly around the circle, with up to 0.7 of a slot of jitter; with n
        // at 12, each slot is 30°. Each piece travels between half and all of spread.
        val ang = (i + noise(seed + i * 3.1f) * 0.7f) * (360f / n) * PI.toFloat() / 180f
        val dist = (0.5f + noise(seed + i * 7.7f) * 0.5f) * spread * ease
        val x = center.x + cos(ang) * dist
        // Gravity adds a downward drop that grows with p squared and reaches the full gravity
        // value at p 1.
        val y = center.y + sin(ang) * dist + gravity * p * p
        // Each piece spins up to ±450° by the end, and its direction and amount are fixed per
        // piece by its seed.
        val rot = (noise(seed + i * 1.3f) - 0.5f) * 900f * p
        // Colors and element kinds both cycle by index, so the two lists need not match in length,
        // but neither may be empty.
        val color = colors[i % colors.size]
        val kind = elements[i % elements.size]
        // Any kind other than 0 or 1 draws a star. The star path is origin-centered, hence the
        // extra translate to the piece's position.
        when (kind) {
            0 -> scope.drawCircle(color, 3.4f * scale, Offset(x, y), alpha)
            1 -> scope.withTransform({ rotate(rot, Offset(x, y)) }) {
                drawRoundRect(color, Offset(x - 3f * scale, y - 5.5f * scale), Size(6f * scale, 11f * scale), CornerRadius(1.6f * scale), alpha = alpha)
            }
            else -> scope.withTransform({ rotate(rot, Offset(x, y)); translate(x, y) }) {
                drawPath(starPath(6f * scale), color, alpha)
            }
        }
    }
}

private fun glyph(
    scope: DrawScope, painter: VectorPainter, center: Offset, size: Float,
    rotDeg: Float = 0f, sx: Float = 1f, sy: Float = 1f, alpha: Float = 1f,
) {
    // Draws the painter as a size-by-size square centered on center. Rotation and scale both pivot
    // on the square's middle, so sx and sy squash it in place. Zero alpha or size skips drawing.
    if (alpha <= 0f || size <= 0f) return
    with(scope) {
        scope.withTransform({
            translate(center.x - size / 2, center.y - size / 2)
            rotate(rotDeg, Offset(size / 2, size / 2))
            scale(sx, sy, Offset(size / 2, size / 2))
        }) {
            with(painter) { draw(Size(size, size), alpha = alpha) }
        }
    }
}

private val Confetti = listOf(
    Color(0xFFFFCB3D), Color(0xFFFF8FB3), Color(0xFF45B7FF),
    Color(0xFF5CCB7F), Color(0xFFA97BFF), Color(0xFFFF9A2E),
)

/**
 * Offsets are fractions of the twinkle radius, x first; a negative y places the sparkle above the
 * center.
 */
private val Twinkles = listOf(
    -0.70f to -0.56f, 0.72f to -0.44f, -0.62f to 0.22f,
    0.66f to 0.28f, -0.34f to -0.78f, 0.36f to -0.74f,
)

/** Twinkle ring around the icon slot. */
private fun twinkles(scope: DrawScope, center: Offset, radius: Float, t: Float, scale: Float) {
    // Sparkle i starts 0.05 later than the one before, beginning at 0.18. sin(3πa) clipped at zero
    // is positive for a in 0..1/3 and 2/3..1, so each sparkle pulses twice. All of them fade out
    // over 0.85–1.
    Twinkles.forEachIndexed { i, pair ->
        val a = seg(t, 0.18f + i * 0.05f, 0.95f)
        if (a <= 0f) return@forEachIndexed
        val r = (5f + 5f * sin(a * PI.toFloat() * 3f).coerceAtLeast(0f)) * scale
        val op = sin(a * PI.toFloat() * 3f).coerceAtLeast(0f) * (1f - seg(t, 0.85f, 1f))
        scope.sparkle(Offset(center.x + pair.first * radius, center.y + pair.second * radius), r, Color(0xFFFFF4C9), op)
    }
}

// ---------------------------------------------------------------------------
// TIER 2 — TOSS
// ---------------------------------------------------------------------------

private const val TossMs = 2200

/**
 * Throws copies of the icon in from alternating sides toward a row at mid-height. Each copy starts
 * 0.07 later on the timeline and flies for 0.3 of it, then squashes, hops and finally drops away.
 */
private fun drawToss(scope: DrawScope, t: Float, painter: VectorPainter, count: Int) {
    val d = scope.density
    // The count is clamped to 1..5 copies. More than three switches to tighter spacing and smaller
    // 80 dp icons.
    val total = count.coerceIn(1, 5)
    val spread = if (total > 3) 0.13f else 0.17f
    val w = scope.size.width; val h = scope.size.height
    val from = h * 0.5f
    val iconSize = (if (total > 3) 80f else 96f) * d
    val landP = seg(t, 0.74f, 1f)
    for (i in 0 until total) {
        val off = i - (total - 1) / 2f
        // Even indices start at 0.5w − 0.62w = −0.12w and odd ones at 1.12w, just off screen on
        // either side. All copies start 16% of the height below the landing line.
        val startX = w * 0.5f + (if (i % 2 == 0) -0.62f else 0.62f) * w
        val startY = from + 0.16f * h
        val segIn = 0.3f
        val pr = seg(t, i * 0.07f, i * 0.07f + segIn)
        if (pr <= 0f) continue
        val ease = easeOutCubic(pr)
        // Landing slots are centered on the middle. With three icons, off is -1, 0 and 1, so endX
        // is 0.33w, 0.5w and 0.67w.
        val endX = w * 0.5f + off * spread * w
        val endY = from
        val x = startX + (endX - startX) * ease
        var y = startY + (endY - startY) * pr
        // x is eased while y moves linearly. The term 4·pr·(1−pr) adds an arc that peaks 0.26h
        // above the straight path at pr 0.5.
        y -= 0.26f * h * 4f * pr * (1f - pr)
        val direction = if (i % 2 == 0) -1f else 1f
        // The spin starts about 240° away in the throw direction and settles on a small tilt of
        // off·5 plus or minus 3 degrees.
        val spin = off * 5f + direction * 3f + (1f - ease) * direction * 240f
        // After landing, a squash phase lasting 0.18 of the timeline stretches x and compresses y.
        // It is damped by (1−squash), so it dies out by the end of the phase.
        val squash = seg(t, i * 0.07f + 0.3f, i * 0.07f + 0.48f)
        val sq = kotlin.math.sin(squash * PI.toFloat()) * 0.14f * (1f - squash)
        val lp = seg(t, i * 0.07f + 0.36f, i * 0.07f + 0.5f)
        // A 14 dp hop follows between 0.36 and 0.5 after the copy's own start.
        val bob = sin(lp * PI.toFloat()) * 14f * d
        // From 0.74, every copy drops by up to 0.2h and fades together. easeInCubic makes the exit
        // accelerate.
        glyph(scope, painter, Offset(x, y - bob - easeInCubic(landP) * h * 0.2f), iconSize, spin, 1f + sq, 1f - sq, 1f - easeInCubic(landP))
    }
    // Confetti bursts from the landing center between 0.3 and 0.82, cycling star, ribbon and dot.
    val burstP = seg(t, 0.3f, 0.82f)
    burst(scope, Offset(w / 2, h * 0.5f), burstP, 12, 2f, minOf(w, h) * 0.34f, intArrayOf(2, 1, 0), Confetti, 30f * d, d)
}

// ---------------------------------------------------------------------------
// FULLSCREEN — GRAND
// ---------------------------------------------------------------------------

private const val GrandMs = 2800
private const val QueueMax = 6

/**
 * Builds the scene in layers around a point at 44% of the height: a halo, a rotating ray fan,
 * confetti, twinkles, the popping icon, and an optional multiplier.
 */
private fun drawGrand(scope: DrawScope, t: Float, painter: VectorPainter, count: Int) {
    val d = scope.density
    val w = scope.size.width; val h = scope.size.height
    val cx = w / 2; val cy = h * 0.44f
    val minSide = minOf(w, h)
    val haloFade = fade(t, 0.04f, 0.2f, 0.84f, 1f)

    val halo = Brush.radialGradient(
        listOf(Color(0xFFFFE487).copy(0.55f), Color(0xFFFFCB3D).copy(0.18f), Color.Transparent),
        center = Offset(cx, cy), radius = minSide * 0.5f,
    )
    // The halo grows from 70% to 100% of half the shorter side during 0.04–0.3.
    val haloR = minSide * 0.5f * (0.7f + 0.3f * easeOutCubic(seg(t, 0.04f, 0.3f)))
    scope.drawCircle(halo, haloR, Offset(cx, cy), alpha = haloFade)

    val burstR = minSide * 0.62f * (0.6f + 0.4f * easeOutCubic(seg(t, 0.04f, 0.32f)))
    val rays = Brush.radialGradient(
        0.1f to Color(0xFFFFE487).copy(0.85f),
        0.45f to Color(0xFFFFCB3D).copy(0.32f),
        0.8f to Color(0xFFFFCB3D).copy(0.07f),
        1f to Color.Transparent,
        center = Offset(cx, cy), radius = burstR,
    )
    val spin = t * 70f
    scope.withTransform({ rotate(spin, Offset(cx, cy)) }) {
        // There are twelve rays 30° apart, and all of them reach burstR. Even rays are nearly
        // twice as wide at the tip, and the whole fan turns 70° over the effect.
        for (k in 0 until 12) {
            val long = k % 2 == 0
            val lenMul = if (long) 0.108f else 0.056f
            scope.withTransform({ rotate(k * 30f, Offset(cx, cy)) }) {
                val rayPath = Path().apply {
                    moveTo(cx, cy)
                    lineTo(cx - burstR * lenMul, cy - burstR)
                    lineTo(cx + burstR * lenMul, cy - burstR)
                    close()
                }
                drawPath(rayPath, rays, alpha = haloFade)
            }
        }
    }

    val confP = seg(t, 0.12f, 0.9f)
    // Thirty pieces start shortly after the halo, with stronger gravity than the toss, so they
    // visibly fall.
    burst(scope, Offset(cx, cy), confP, 30, 5f, minSide * 0.62f, intArrayOf(1, 0, 1, 2), Confetti, 120f * d, d * 1.15f)
    twinkles(scope, Offset(cx, cy), 150f * d, t, d)

    // The icon pops in with overshoot during 0.06–0.3, untwisting from -20° as it grows. It then
    // bobs through one full sine cycle of ±6 dp until 0.86. The last 14% enlarges it by 12% while
    // fading it out.
    val growP = easeOutBack(seg(t, 0.06f, 0.3f))
    val wob = kotlin.math.sin(seg(t, 0.3f, 0.86f) * PI.toFloat() * 2f) * 6f * d
    val exit = seg(t, 0.86f, 1f)
    val iconScale = growP * (1f + exit * 0.12f)
    glyph(scope, painter, Offset(cx, cy + wob), 200f * d, (1f - growP) * -20f, iconScale, iconScale, alpha = 1f - exit)

    if (count > 1) {
        // The multiplier sits below and to the right of the icon and pops in between 0.28 and
        // 0.42.
        timesMark(scope, Offset(cx + 84f * d, cy + 70f * d), count, seg(t, 0.28f, 0.42f), 1f - exit, d)
    }
}

/** White-outlined orange ×N drawn with native paint. */
private fun timesMark(scope: DrawScope, at: Offset, count: Int, p: Float, alpha: Float, unit: Float) {
    // Draws on the native canvas with an Android Paint. The text is first stroked in white 6 units
    // wide, then filled in orange at the same spot, so the white shows as an outline. Both passes
    // share the caller's alpha and an easeOutBack pop about the anchor, which is the text's
    // horizontal center on its baseline.
    if (p <= 0f) return
    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 40f * unit
        typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT_BOLD, android.graphics.Typeface.BOLD_ITALIC)
        textAlign = android.graphics.Paint.Align.CENTER
    }
    scope.withTransform({ scale(easeOutBack(p), easeOutBack(p), pivot = at) }) {
        val canvas = drawContext.canvas.nativeCanvas
        paint.style = android.graphics.Paint.Style.STROKE
        paint.strokeWidth = 6f * unit
        paint.color = android.graphics.Color.argb((255 * alpha).toInt(), 255, 255, 255)
        canvas.drawText("×$count", at.x, at.y, paint)
        paint.style = android.graphics.Paint.Style.FILL
        paint.color = android.graphics.Color.argb((255 * alpha).toInt(), 0xF0, 0xA1, 0x1C)
        canvas.drawText("×$count", at.x, at.y, paint)
    }
}

// ---------------------------------------------------------------------------
// FULLSCREEN — ROCKET
// ---------------------------------------------------------------------------

private fun drawRocket(scope: DrawScope, t: Float, painter: VectorPainter) {
    val d = scope.density
    val w = scope.size.width; val h = scope.size.height
    val fade = fade(t, 0.02f, 0.12f, 0.88f, 1f)

    // Streaks
    for (i in 0 until 14) {
        // Fourteen streaks spread across the width loop downward. Each repeats every speed units
        // of progress (0.19–0.28) once its delay has passed, travelling from 0.15h above the top
        // to 0.15h below the bottom.
        val x = w * (0.04f + i * 0.067f + noise(i + 11f) * 0.04f)
        val speed = 0.19f + noise(i + 23f) * 0.09f
        val delay = noise(i + 37f) * 0.14f
        val tt = (t - delay) / speed % 1f
        // Streaks whose delay has not yet passed are skipped; tt would be negative there.
        if (t < delay) continue
        val y = -0.15f * h + tt * h * 1.3f
        val len = (40f + noise(i + 5f) * 50f) * d
        scope.drawLine(Color.White.copy(alpha = (0.35f + noise(i + 41f) * 0.55f) * fade),
            Offset(x, y), Offset(x, y + len), strokeWidth = 2f * d, cap = StrokeCap.Round)
    }

    val rise = easeOutCubic(seg(t, 0.04f, 0.36f))
    val cryo = easeInCubic(seg(t, 0.62f, 0.94f))
    // The rocket's center rises from 140 dp below the bottom edge to 0.46h over 0.04–0.36. From
    // 0.62 it accelerates upward by 0.46h + 260 dp, ending 260 dp above the top.
    var rty = (h + 140f * d) + ((h * 0.46f) - (h + 140f * d)) * rise
    rty -= (h * 0.46f + 260f * d) * cryo
    // The idle shake runs only after 0.3 and while the launch term is still zero, which means up
    // to 0.62.
    val wig = if (seg(t, 0.3f, 0.66f) > 0f && cryo == 0f) sin(t * 260f) * 2.6f * d else 0f
    val lerpX = w / 2 + wig
    // The flames attach 72 dp below the icon's center, 0.36 of the 200 dp icon size.
    val flamey = rty + 200f * d * 0.36f

    // Six smoke puffs, each starting 0.03 later, drift sideways up to about ±90 dp and grow from
    // 18 to 52 dp while fading.
    for (i in 0 until 6) {
        val s0 = 0.03f * i
        val sp = seg(t, s0 + 0.3f, s0 + 0.72f)
        if (sp <= 0f || sp >= 1f) continue
        val sx = lerpX + (noise(i + 3f) - 0.5f) * 200f * d * 0.9f * easeOutCubic(sp)
        val sy = rty + 200f * d * 0.5f + 12f * d * sp
        scope.drawCircle(Color(0xFFE8E2F2), (18f + 34f * sp) * d, Offset(sx, sy), alpha = (1f - sp) * 0.55f * fade)
    }

    // A ring expands from 20 to 200 dp during 0.6–0.86, while its stroke thins from about 4 dp to
    // 1 px.
    val blast = seg(t, 0.6f, 0.86f)
    if (blast in 0.001f..0.999f) {
        val br = (20f + 180f * easeOutCubic(blast)) * d
        val yLens = rty + 200f * d * 0.45f
        scope.drawCircle(Color(0xFFFFE487), br, Offset(lerpX, yLens),
            alpha = (1f - blast) * 0.8f, style = Stroke(width = 4f * d * (1f - blast) + 1f))
    }

    val wick = 0.56f
    // Two sines at different rates give an irregular flicker of up to about ±24%.
    val flicker = 1f + sin(t * 120f) * 0.16f + sin(t * 47f) * 0.08f
    // The flame is 54 dp long and grows by up to 70 dp over the 0.56–0.70 window. It is scaled by
    // the rise easing, so there is no flame before 0.04.
    val baseLen = (54f + 70f * seg(t, wick, wick + 0.14f)) * d * flicker * easeOutCubic(seg(t, 0.04f, 0.36f))
    val flameW = 34f * d

    // Each layer is a teardrop hanging down from flamey. Three passes, each shorter, narrower and
    // lighter, stack into a hot core. They are drawn before the icon, so the icon covers their top
    // edge.
    fun layer(lenMul: Float, wMul: Float, color: Color) {
        val lay = baseLen * lenMul; val lw = flameW * wMul / 2
        val fp = Path().apply {
            moveTo(lerpX - lw, flamey)
            lineTo(lerpX + lw, flamey)
            cubicTo(lerpX + lw * 1.1f, flamey + lay * 0.32f, lerpX + lw * 0.5f, flamey + lay * 0.7f, lerpX, flamey + lay)
            cubicTo(lerpX - lw * 0.5f, flamey + lay * 0.7f, lerpX - lw * 1.1f, flamey + lay * 0.32f, lerpX - lw, flamey)
            close()
        }
        scope.drawPath(fp, color, alpha = fade)
    }
    layer(1f, 1f, Color(0xFFFF8A2E).copy(alpha = 0.92f))
    layer(0.76f, 0.64f, Color(0xFFFFC94A))
    layer(0.5f, 0.34f, Color(0xFFFFF1B0))

    glyph(scope, painter, Offset(lerpX, rty), 200f * d, alpha = fade)
}

// ---------------------------------------------------------------------------
// FULLSCREEN — CASTLE (rises out of the ground under fireworks)
// ---------------------------------------------------------------------------

private val Fireworks = listOf(
    Firework(0.22f, 0.26f, 0.30f, listOf(Color(0xFFFFCB3D), Color(0xFFFFE487))),
    Firework(0.78f, 0.21f, 0.41f, listOf(Color(0xFFFF8FB3), Color(0xFFFFD0E0))),
    Firework(0.50f, 0.13f, 0.52f, listOf(Color(0xFF45B7FF), Color(0xFFB5E3FF))),
    Firework(0.71f, 0.40f, 0.62f, listOf(Color(0xFFA97BFF), Color(0xFFFFE487))),
)

/**
 * Draws fireworks in the background, then twinkles, a ground glow, the castle rising through a
 * clipped ground line, dust puffs and an optional multiplier, all faded by the same envelope.
 */
private fun drawCastle(scope: DrawScope, t: Float, painter: VectorPainter, count: Int) {
    val d = scope.density
    val w = scope.size.width; val h = scope.size.height
    val fade = fade(t, 0.02f, 0.12f, 0.86f, 1f)

    // Each firework lives for 0.3 of the timeline from its at value and is skipped outside it. A
    // flash grows to 26 dp over the first 30% of its age and fades over 0.1–0.4. Its colors list
    // needs at least two entries.
    for ((i, f) in Fireworks.withIndex()) {
        val burstAt = f.at
        val age = seg(t, burstAt, burstAt + 0.3f)
        if (age <= 0f || age >= 1f) continue
        val bx = f.x * w; val by = h * f.y
        scope.drawCircle(f.colors[1], 26f * d * easeOutCubic(seg(age, 0f, 0.3f)), Offset(bx, by), alpha = (1f - seg(age, 0.1f, 0.4f)) * 0.9f)
        val ge = easeOutCubic(age)
        for (k in 0 until 12) {
            // The seed base differs by 9 per firework, so the bursts do not share a pattern.
            val seedBase = i * 9 + 50f
            val ang = (k + noise(seedBase + k * 3.1f) * 0.7f) * 30f * PI.toFloat() / 180f
            val rr = (60f + noise(seedBase + k * 7.7f) * 40f) * d * ge
            // Twelve streaks reach 60–100 dp. Their inner end moves from 0.4 to 0.9 of the outer
            // radius, so the streaks shorten as they spread.
            val r0 = rr * (0.4f + age * 0.5f)
            scope.drawLine(f.colors[k % 2], Offset(bx + cos(ang) * r0, by + sin(ang) * r0),
                Offset(bx + cos(ang) * rr, by + sin(ang) * rr), strokeWidth = 3f * d,
                cap = StrokeCap.Round, alpha = (1f - age.pow(1.6f)) * fade)
        }
    }

    val size = 240f * d
    // impactY, 0.46 of the icon size below the icon's final center, is the ground line.
    val cy = h * 0.44f; val lift = size * 0.46f; val impactY = cy + lift
    val cx = w / 2

    twinkles(scope, Offset(cx, cy), 170f * d, t, d)

    val ground = Brush.radialGradient(
        listOf(Color(0xFF5CCB7F).copy(0.45f), Color.Transparent),
        center = Offset(cx, impactY), radius = size * 0.7f,
    )
    scope.drawOval(ground, topLeft = Offset(cx - size * 0.7f, impactY - 18f * d),
        size = Size(size * 1.4f, 36f * d), alpha = fade)

    val v = seg(t, 0.04f, 0.38f)
    val side = easeOutCubic(v)
    // The castle shakes ±2 dp sideways only while it is still rising.
    val shk = if (side in 0.01f..0.99f) sin(t * 300f) * 2f * d else 0f
    // ty falls from cy + size to cy. At the start the icon's top is at cy + 120 dp, already below
    // the clip at about cy + 112 dp, so the castle is hidden and emerges upward through the ground
    // line.
    val ty = (1f - side) * size + (impactY - lift)
    scope.withTransform({ clipRect(0f, 0f, w, impactY + 2f * d) }) {
        glyph(scope, painter, Offset(cx + shk, ty), size, alpha = fade)
    }

    // Six dust puffs alternate left and right of the castle base. Each window is 0.44 long and
    // starts 0.02 later; the puffs drift outward 48–104 dp and rise 20 dp.
    for (i in 0 until 6) {
        val sp = seg(t, 0.06f + i * 0.02f, i * 0.02f + 0.5f)
        if (sp <= 0f || sp >= 1f) continue
        val dir = if (i % 2 == 0) -1f else 1f
        val sx = cx + dir * size * 0.3f + (1.2f + noise(i + 5f) * 1.4f) * dir * 40f * d * easeOutCubic(sp)
        val sy = impactY - 8f * d - 20f * d * sp
        scope.drawCircle(Color(0xFFD9CDE8), (14f + 22f * sp) * d, Offset(sx, sy), alpha = (1f - sp) * 0.6f * fade)
    }

    // The multiplier sits near the ground to the right of the castle and pops in between 0.36 and
    // 0.5.
    if (count > 1) {
        timesMark(scope, Offset(cx + 100f * d, impactY - 20f * d), count, seg(t, 0.36f, 0.5f), fade, d)
    }
}
