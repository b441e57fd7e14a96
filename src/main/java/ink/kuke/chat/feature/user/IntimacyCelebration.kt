/*
 * Turns realtime intimacy events into celebration cards shown one at a time at the top of the
 * screen. IntimacyCelebrationHost collects graph.realtime.events and passes each one through
 * parseCelebration, which turns badge-unlock and level-up events into Celebration values and drops
 * everything else; results join a first-in, first-out queue. Only the queue head is rendered, by
 * CelebrationCard, which animates in, then leaves after its duration, on an upward swipe or on a
 * tap, where a tap also navigates to the friend's intimacy page. Every exit path goes through
 * leaveCelebration, whose shared flag makes the exit run once and then removes the card from the
 * queue so the next one can appear.
 */
package ink.kuke.chat.feature.user

import android.content.Context
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.components.softShadow
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.IntimacyRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.PI
import kotlin.random.Random

/**
 * One queued card: key identifies it and seeds its confetti, duration is milliseconds before
 * auto-dismiss, badge is null for level-ups and level is 0 for badges.
 */
private data class Celebration(

    val key: String,

    val friendId: Long,

    val title: String,

    val subtitle: String?,

    val badge: BadgeRef?,

    val level: Int,

    val duration: Long,

)

/**
 * Yields null when the field is absent, not a primitive or not a whole number; a quoted "12"
 * parses as well, because content is the unquoted text.
 */
private fun JsonObject.long(name: String): Long? =
    (this[name] as? JsonPrimitive)?.content?.toLongOrNull()

/**
 * Same lookup as long, but missing or unparsable values become 0 instead of null.
 */
private fun JsonObject.int(name: String): Int =
    (this[name] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0

/**
 * Only string primitives count, so numbers and JSON null yield "" and callers test for blank.
 */
private fun JsonObject.str(name: String): String =
    (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""

// Prefers the name sent with the event, then the cached bond, then a generic label.
private fun friendName(data: JsonObject, friendId: Long): String =
    (data["friend"] as? JsonObject)?.str("display_name")?.takeIf { it.isNotBlank() }
        ?: IntimacyCache.bond(friendId)?.friend?.displayName?.takeIf { it.isNotBlank() }
        ?: "好友"

/**
 * Returns null when friend_id is missing, the event type is unknown or no badge decodes, so such
 * events never reach the queue.
 */
private fun parseCelebration(type: String, data: JsonObject): Celebration? {
    val friendId = data.long("friend_id") ?: return null
    val name = friendName(data, friendId)
    return when (type) {
        "intimacy.badge.unlocked" -> {
            // Each badge is decoded on its own, so one malformed entry is dropped instead of
            // discarding the whole event.
            val badges = (data["badges"] as? JsonArray).orEmpty().mapNotNull {
                runCatching { kcJson.decodeFromJsonElement(BadgeRef.serializer(), it) }.getOrNull()
            }
            // The highest-tier badge supplies the icon, name and subtitle; on a tie maxByOrNull
            // keeps the first of them.
            val top = badges.maxByOrNull { it.tier } ?: return null
            // The key lists every unlocked badge, e.g. friend 7 unlocking level 1 of series "a"
            // gives "badge:7:a.1".
            val key = "badge:$friendId:" + badges.joinToString(",") { "${it.series}.${it.level}" }
            val title = if (badges.size > 1) {
                "和 $name 解锁了「${top.name}」等 ${badges.size} 枚好友徽章"
            } else {
                "和 $name 解锁了好友徽章「${top.name}」"
            }
            // The series name is shown only when it adds something beyond the badge's own name.
            val subtitle = top.seriesName.takeIf { it.isNotBlank() && it != top.name }
            Celebration(key, friendId, title, subtitle, top, 0, 7000L)
        }
        "intimacy.level.up" -> {
            // A missing level becomes 0, so the subtitle then reads "Lv.0".
            val level = data.int("level")
            val levelName = data.str("level_name")
            // The key holds only the friend id, so two level-ups for one friend share it; the
            // host's finished counter is what tells the two cards apart.
            Celebration(
                "level:$friendId",
                friendId,
                if (levelName.isNotBlank()) "和 $name 的友谊升到了「$levelName」"
                else "和 $name 的友谊升级了",
                "友谊等级 Lv.$level",
                null,
                level,
                6500L,
            )
        }
        else -> null
    }
}

// Animations are treated as disabled when the system animator scale is zero.
private fun reducesMotion(ctx: Context): Boolean =
    runCatching {
        // Reads the global animator scale with a default of 1; any exception counts as motion
        // allowed.
        Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }.getOrDefault(false)

@Composable
internal fun IntimacyCelebrationHost(graph: AppGraph) {
    // Events are appended at the tail while the head is on screen; an entry leaves only through
    // the card's onDone.
    val queue = remember { mutableStateListOf<Celebration>() }
    // Goes up once per dismissed card and feeds the composition key below.
    var finished by remember { mutableStateOf(0) }

    // The collector restarts when graph changes and keeps running while cards show, so bursts of
    // events simply queue up.
    LaunchedEffect(graph) {
        graph.realtime.events.collect { ev ->
            val celebration = parseCelebration(ev.type, ev.data) ?: return@collect
            queue.add(celebration)
        }
    }

    // With an empty queue the host emits nothing at all.
    val current = queue.firstOrNull() ?: return

    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Keying by the celebration key and the count of finished cards gives every new card fresh
        // animatables, a fresh leaving flag and a fresh LaunchedEffect.
        key(current.key, finished) {
            CelebrationCard(current) {
                // remove drops the first equal element, and since Celebration is a data class with
                // the head as current, the head is what goes.
                queue.remove(current)
                finished++
            }
        }
    }
}

@Composable
private fun BoxScope.CelebrationCard(celebration: Celebration, onDone: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val ctx = LocalContext.current
    val view = LocalView.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()

    // Read once per card, so a settings change applies from the next card.
    val reduced = remember { reducesMotion(ctx) }

    val enter = remember { Animatable(0f) }

    val drag = remember { Animatable(0f) }

    val burst = remember { Animatable(0f) }

    val halo = remember { Animatable(0f) }

    // A plain array rather than state, so setting the flag shared by timer, tap and swipe never
    // triggers recomposition.
    val leaving = remember { booleanArrayOf(false) }



    // Runs once per keyed card and is cancelled when the card leaves the composition.
    LaunchedEffect(Unit) {

        Haptics.confirm(view)

        if (reduced) {

            // This call suspends, so in reduced mode the dismiss timer starts only after the 160
            // ms fade.
            enter.animateTo(1f, tween(160))

        } else {

            // These launches do not suspend the effect, so the three entry animations run in
            // parallel and the timer starts at once.
            launch { enter.animateTo(1f, tween(280)) }

            launch { burst.animateTo(1f, tween(2400)) }

            launch { halo.animateTo(1f, tween(900)) }

        }

        delay(celebration.duration)

        // If a tap or swipe already started the exit, this call does nothing.
        leaveCelebration(leaving, scope, enter, reduced, onDone)

    }



    // Shared by the card and its button; navigation waits until the exit animation finishes and
    // the card is dequeued.
    val onTap = {

        leaveCelebration(leaving, scope, enter, reduced, onDone) {

            nav.go(IntimacyRoute(celebration.friendId))

        }

    }

    val interaction = rememberInteraction()

    val slidePx = with(density) { 140.dp.toPx() }



    Box(

        Modifier

            .align(Alignment.TopCenter)

            .statusBarsPadding()

            .padding(horizontal = 12.dp, vertical = 8.dp)

            .widthIn(max = 440.dp)

            .fillMaxWidth()

            .graphicsLayer {

                val v = enter.value

                // At enter 0 the card sits 140 dp above its resting place, at 1 it rests there;
                // the drag offset adds on top.
                translationY = -(1f - v) * slidePx + drag.value

                // The full-motion fade completes early, at enter 0.625 (1/1.6); e.g. enter 0.5
                // gives alpha 0.8.
                alpha = (if (reduced) v else v * 1.6f).coerceIn(0f, 1f)

                // Grows from 94% to full size as the card enters; reduced mode keeps it at full
                // size.
                val s = if (reduced) 1f else 0.94f + 0.06f * v

                scaleX = s

                scaleY = s

            }

            .pointerInput(Unit) {

                // Each drag step snaps the offset at once, e.g. from rest a downward dy of 10 px
                // moves it 2 px while an upward one moves it 10 px.
                detectVerticalDragGestures(

                    onDragEnd = {

                        // Dragged far enough upwards: dismiss, otherwise spring back.
                        if (drag.value < -40.dp.toPx()) {

                            // The exit reverses enter from wherever the drag left the card, so it
                            // keeps sliding upward from that point.
                            leaveCelebration(leaving, scope, enter, reduced, onDone)

                        } else {

                            // A drag that stays above the 40 dp threshold, or goes downward,
                            // springs back to rest.
                            scope.launch { drag.animateTo(0f) }

                        }

                    },

                    onDragCancel = { scope.launch { drag.animateTo(0f) } },

                    onVerticalDrag = { change, dy ->

                        change.consume()

                        val cur = drag.value

                        // Downward drags past the resting position are damped.
                        val next = if (dy <= 0f || drag.value < 0f) (cur + dy)

                                   else (cur + dy * 0.2f)

                        scope.launch { drag.snapTo(next) }

                    },

                )

            },

    ) {

        // The live region makes accessibility services announce the card's text politely when it
        // appears.
        Row(

            Modifier

                .fillMaxWidth()

                .pressScale(interaction, 0.98f)

                .softShadow(22.dp, 8.dp, Color.Black.copy(alpha = 0.18f), 20.dp)

                .clip(RoundedCornerShape(20.dp))

                .background(colors.raised)

                .background(

                    Brush.horizontalGradient(

                        listOf(

                            colors.unread.copy(alpha = 0.13f),

                            colors.warn.copy(alpha = 0.05f),

                            Color.Transparent,

                        )

                    )

                )

                .border(1.dp, colors.unread.copy(alpha = 0.18f), RoundedCornerShape(20.dp))

                .clickable(interactionSource = interaction, indication = null, onClick = onTap)

                .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite }

                .padding(start = 12.dp, top = 12.dp, end = 10.dp, bottom = 12.dp),

            verticalAlignment = Alignment.CenterVertically,

        ) {

            Box(

                Modifier.size(52.dp),

                contentAlignment = Alignment.Center,

            ) {

                // Reduced mode pins the halo at its end state so the icon shows fully formed
                // without animating.
                val h = if (reduced) 1f else halo.value

                Box(

                    Modifier

                        .matchParentSize()

                        .graphicsLayer {

                            // The glow grows from half size to full and fades in to at most 90%
                            // opacity.
                            scaleX = 0.5f + 0.5f * h

                            scaleY = scaleX

                            alpha = (0.9f * h).coerceIn(0f, 1f)

                        }

                        .clip(CircleShape)

                        .background(

                            Brush.radialGradient(

                                listOf(

                                    colors.unread.copy(alpha = 0.28f),

                                    colors.unread.copy(alpha = 0f),

                                )

                            )

                        ),

                )



                Box(

                    Modifier.graphicsLayer {

                        // The icon grows from 70% and turns from -18 degrees to upright as the
                        // halo completes.
                        val s = 0.7f + 0.3f * h

                        scaleX = s

                        scaleY = s

                        rotationZ = -18f * (1f - h)

                    },

                    contentAlignment = Alignment.TopStart,

                ) {

                    val badge = celebration.badge

                    // Badge events show their badge glyph; level-ups, which carry no badge, show
                    // the level medal.
                    if (badge != null) {

                        BadgeGlyph(badge.icon, badge.tier, 42.dp)

                    } else {

                        LevelMedal(celebration.level)

                    }

                }

            }

            Column(

                Modifier

                    .weight(1f)

                    .padding(horizontal = 12.dp),

                verticalArrangement = Arrangement.Top,

                horizontalAlignment = Alignment.Start,

            ) {

                Text(

                    celebration.title,

                    color = colors.text,

                    style = type.secondary.copy(fontWeight = FontWeight.W700),

                    maxLines = 2,

                    overflow = TextOverflow.Ellipsis,

                )

                celebration.subtitle?.let {

                    Text(

                        it,

                        color = colors.muted,

                        style = type.caption,

                        maxLines = 1,

                        overflow = TextOverflow.Ellipsis,

                        modifier = Modifier.padding(top = 2.dp),

                    )

                }

            }

            // A second tap target with its own interaction source; it uses the same onTap as the
            // card.
            Box(

                Modifier

                    .height(32.dp)

                    .clip(RoundedCornerShape(16.dp))

                    .background(colors.fill)

                    .clickable(

                        interactionSource = remember { MutableInteractionSource() },

                        indication = null,

                        onClick = onTap,

                    )

                    .padding(horizontal = 14.dp),

                contentAlignment = Alignment.Center,

            ) {

                Text("看看",

                     color = colors.onFill,

                     style = type.caption.copy(fontWeight = FontWeight.W700))

            }

        }



        // Drawn after the row so it sits on top, only while the burst is running, and never in
        // reduced mode.
        if (!reduced && burst.value in 0.001f..0.999f) {

            Confetti(celebration.key, burst.value, Modifier.matchParentSize())

        }

    }

}

// Runs the exit animation once; later calls are ignored.
private fun leaveCelebration(

    leaving: BooleanArray,

    scope: CoroutineScope,

    enter: Animatable<Float, *>,

    reduced: Boolean,

    onDone: () -> Unit,

    after: () -> Unit = {},

) {

    // The first caller wins; later timer, tap or swipe calls return here.
    if (leaving[0]) return

    leaving[0] = true

    scope.launch {

        // The exit replays the entry in reverse and is faster than it: 120 ms reduced, 220 ms
        // otherwise.
        enter.animateTo(0f, tween(if (reduced) 120 else 220))

        // onDone dequeues the card and after runs straight after it with no suspension between
        // them, so navigation still happens while the card is being replaced.
        onDone()

        after()

    }

}



// ─── 等级徽记 ──────────────────────────────────

@Composable

private fun LevelMedal(level: Int) {

    // A gradient disc with a heart icon above the level number, sized like a badge glyph so the
    // layout stays the same.
    val colors = KcTheme.colors

    Box(

        Modifier

            .size(42.dp)

            .clip(CircleShape)

            .background(Brush.linearGradient(listOf(colors.unread, colors.warn)))

            .border(2.dp, Color.White.copy(alpha = 0.55f), CircleShape),

        contentAlignment = Alignment.Center,

    ) {

        Column(

            verticalArrangement = Arrangement.Top,

            horizontalAlignment = Alignment.CenterHorizontally,

        ) {

            KcIcon(KcIcons.heartHandshake, tint = Color.White, size = 14.dp)

            Text(

                "Lv.$level",

                color = Color.White,

                fontSize = 11.sp,

                fontWeight = FontWeight.W800,

                lineHeight = 12.sp,

            )

        }

    }

}



// ─── 庆祝粒子 ────────────────────────────────────

private data class Piece(

    val angle: Float,

    val speed: Float,

    val spin: Float,

    val size: Float,

    val round: Boolean,

    val color: Int,

    val delay: Float,

)

@Composable

private fun Confetti(key: String, t: Float, modifier: Modifier) {

    val colors = KcTheme.colors

    val palette = listOf(

        colors.unread, colors.warn, colors.accent, colors.ok, colors.star,

    )

    // Seeded by the celebration key so the pattern stays stable across recompositions.
    val pieces = remember(key) {

        // Equal keys give equal seeds, so a recomposed card keeps the same pattern.
        val rng = Random(key.hashCode())

        List(22) {

            // Angle is in radians, speed scales the flight distance, spin is the total turn in
            // degrees, size is in dp, color indexes the palette and delay is the share of the
            // burst to wait before launching.
            Piece(

                angle = (-150f + rng.nextFloat() * 170f) * (PI.toFloat() / 180f),

                speed = 0.55f + rng.nextFloat() * 0.60f,

                spin = (rng.nextFloat() - 0.5f) * 720f,

                size = 4f + rng.nextFloat() * 4f,

                round = rng.nextFloat() < 0.35f,

                color = rng.nextInt(5),

                delay = rng.nextFloat() * 0.12f,

            )

        }

    }



    Canvas(modifier) {

        // 12 dp row padding plus half the 52 dp icon box puts the origin at the centre of the
        // icon.
        val cx = with(this@Canvas) { 12.dp.toPx() + 26.dp.toPx() }

        // The row centres its children vertically, so half the height is the icon's vertical
        // centre.
        val cy = this@Canvas.size.height / 2f

        val dist = 150.dp.toPx()

        val gravity = 120.dp.toPx()

        for (p in pieces) {

            // Each piece starts after its delay and still ends at t = 1, e.g. delay 0.1 and t 0.55
            // give raw 0.5.
            val raw = ((t - p.delay) / (1f - p.delay)).coerceIn(0f, 1f)

            if (raw <= 0f) continue

            // Quadratic ease-out, so raw 0.5 has already covered 0.75 of the flight.
            val eased = 1f - (1f - raw) * (1f - raw)

            val x = cx + kotlin.math.cos(p.angle) * dist * p.speed * eased

            // Gravity grows with raw squared, pulling each piece up to 120 dp down by the end.
            val y = cy + kotlin.math.sin(p.angle) * dist * p.speed * eased +

                gravity * raw * raw

            // Pieces fade over the last 30% of their flight, e.g. raw 0.85 gives alpha 0.5.
            val alpha = if (raw < 0.7f) 1f else 1f - (raw - 0.7f) / 0.3f

            val c = palette[p.color].copy(alpha = alpha.coerceIn(0f, 1f))

            val sz = p.size.dp.toPx()

            if (p.round) {

                drawCircle(c, radius = sz * 0.45f, center = Offset(x, y))

            } else {

                // Rectangles turn through their spin about their own centre; the top-left offsets
                // centre a sz by 0.6 sz strip on (x, y).
                rotate(p.spin * raw, pivot = Offset(x, y)) {

                    drawRoundRect(

                        color = c,

                        topLeft = Offset(x - sz / 2f, y - sz * 0.3f),

                        size = Size(sz, sz * 0.6f),

                        cornerRadius = CornerRadius(sz * 0.15f),

                    )

                }

            }

        }

    }

}
