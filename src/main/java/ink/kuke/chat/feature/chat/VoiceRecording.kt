/*
 * Draws the hold-to-talk voice UI and builds the info object for a voice message, with all
 * recording state kept in a shared VoiceSession. The strip passes each press to holdToTalkGesture,
 * along with its own window origin and density-scaled distances. The overlay reads the session's
 * phase, zone, seconds, level, drag offset and sample bars to draw the timer pill, hint, side
 * buttons and big mic. While the phase is not Idle, the overlay also feeds frame times into
 * session.tick. The side buttons write their inner window edges into session.cancelEdge and
 * lockEdge, which are in the same window coordinates as the strip origin. Once the session is
 * Locked, taps and the back key end it through finish, which sends from the mic and discards from
 * cancel or back.
 */
package ink.kuke.chat.feature.chat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.components.easeSmooth
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.components.softShadow
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * LiveWave divides the time since the newest sample by this interval to get how far to scroll. For
 * example, 40 ms after a sample the bars have moved 0.4 of a cell.
 */
private const val SAMPLE_MS = 100L
private const val MIN_MS = 1_000L
private const val MAX_MS = 60_000L
/**
 * The wave width is split into this many cells. The draw loop runs up to LIVE_BARS + 1 bars, so a
 * partly scrolled-out bar still fills the left edge.
 */
private const val LIVE_BARS = 24

/** Requests RECORD_AUDIO; when permanently denied, points the user at the app settings. */
@Composable
fun rememberMicPermission(deniedHint: String): () -> Unit {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) {
            // Unwrap the context until the hosting activity is reached.
            var base: Context = context
            // The loop stops at the first Activity, or at the first context that is not a
            // ContextWrapper. If it never reaches an Activity, activity stays null and the denial
            // is treated as an ordinary one.
            while (base is ContextWrapper && base !is Activity) {
                base = base.baseContext
            }
            val activity = base as? Activity
            // This runs only after a denial, so a false rationale answer means the system will no
            // longer show the dialog. In that case a plain re-request would do nothing.
            val permanentlyDenied = activity != null &&
                !activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
            if (permanentlyDenied) {
                toast(context, "麦克风权限已关闭，请在设置 › 权限里打开")
                // NEW_TASK allows starting the settings screen from a context that may not be an
                // Activity. runCatching keeps a failed launch from crashing the permission
                // callback.
                runCatching {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${context.packageName}"),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            } else {
                toast(context, deniedHint)
            }
        }
    }
    // The caller only gets a trigger. The grant result is handled inside the callback above, so
    // the caller has to check the permission again itself.
    return { launcher.launch(Manifest.permission.RECORD_AUDIO) }
}

/** Hold-to-talk strip; the press-and-drag gesture drives [session]. */
@Composable
fun HoldToTalk(session: VoiceSession) {
    val colors = KcTheme.colors
    val context = LocalContext.current
    val view = LocalView.current
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    val requestPermission = rememberMicPermission("没有麦克风权限，发不了语音")
    // Strip position in window coordinates, updated on layout.
    val origin = remember { floatArrayOf(0f, 0f) }
    // These three distances are converted with the current density, so the gesture thresholds stay
    // the same physical size on every screen.
    val slopPx = with(density) { 12.dp.toPx() }
    val slideLockPx = with(density) { 48.dp.toPx() }
    val swipeCancelPx = with(density) { 72.dp.toPx() }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colors.panelMuted)
            .onGloballyPositioned { coordinates ->
                val pos = coordinates.positionInWindow()
                origin[0] = pos.x
                origin[1] = pos.y
            }
            .pointerInput(session) {
                // awaitEachGesture runs holdToTalkGesture once per press, then waits for the next
                // first down before running it again.
                awaitEachGesture {
                    holdToTalkGesture(
                        context = context,
                        askMic = requestPermission,
                        session = session,
                        view = view,
                        haptics = haptics,
                        origin = origin,
                        margin = slopPx,
                        nudge = slideLockPx,
                        upCancel = swipeCancelPx,
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text("按住说话", color = colors.text, style = KcTheme.type.secondary.copy(fontWeight = FontWeight.W600))
    }
}

/** Builds the info object for a voice message. */
fun voiceInfo(durationMs: Long, size: Int, waveform: List<Int>): JsonObject = buildJsonObject {
    // durationMs and size are written as given, and content_type is always audio/mp4. For example,
    // voiceInfo(2300, 18000, listOf(10, 55)) yields
    // {"duration_ms":2300,"content_type":"audio/mp4","size":18000,"waveform":[10,55]}.
    put("duration_ms", JsonPrimitive(durationMs))
    put("content_type", JsonPrimitive("audio/mp4"))
    put("size", JsonPrimitive(size))
    put("waveform", JsonArray(waveform.map { JsonPrimitive(it) }))
}

/** Full-screen recording overlay: timer pill, hint and the cancel / mic / lock
 * buttons, which spring in while a session is active. */
@Composable
fun VoiceRecordingOverlay(
    session: VoiceSession,
    /** Alpha of the whole overlay. */
    reveal: () -> Float,
    modifier: Modifier,
) {
    val colors = KcTheme.colors
    // Any phase other than Idle counts as active. This value drives the clock, the spring-ins and
    // the touch blocking below.
    val active = session.phase != VoiceSession.Phase.Idle
    val locked = session.phase == VoiceSession.Phase.Locked
    val zone = session.zone

    // Advance the session's clock once per frame while recording.
    LaunchedEffect(active) {
        // The effect restarts whenever active flips. When it is false the loop never runs, and
        // isActive ends the loop once the overlay leaves composition. withFrameMillis suspends
        // until the next frame, so tick gets one frame timestamp per frame.
        while (active && isActive) {
            withFrameMillis { frameMs -> session.tick(frameMs) }
        }
    }
    // Back is intercepted only while the session is Locked, and in that state it discards the
    // recording.
    BackHandler(enabled = locked) { session.finish(send = false) }

    // The delays set the entry order: the pill appears at 0 ms, the mic at 30 ms and the side
    // buttons at 60 ms. On exit all three fade out together.
    val pillAnim = rememberSpringIn(active, 0L)
    val sideAnim = rememberSpringIn(active, 60L)
    val micAnim = rememberSpringIn(active, 30L)

    // unbounded wrapContentHeight together with requiredHeight keeps the overlay 420dp tall even
    // in a shorter parent. Its bottom stays aligned, so it extends upward over the chat.
    Box(
        modifier = modifier
            .wrapContentHeight(Alignment.Bottom, unbounded = true)
            .fillMaxWidth()
            .requiredHeight(420.dp)
            .graphicsLayer { alpha = reveal() }
            .background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.38f to Color.Black.copy(alpha = 0.74f),
                    1f to Color.Black.copy(alpha = 0.86f),
                ),
            )
            // While recording, swallow touches so they don't reach the chat underneath.
            .then(
                if (active) {
                    // Every pressed change is consumed until all pointers lift. The modifier is
                    // removed entirely once active becomes false, so it needs no key of its own.
                    Modifier.pointerInput(Unit) {
                        awaitEachGesture {
                            while (true) {
                                val event = awaitPointerEvent()
                                event.changes.forEach { c -> if (c.pressed) c.consume() }
                                if (event.changes.all { !it.pressed }) break
                            }
                        }
                    }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Timer pill: breathing dot, elapsed time, live waveform.
            RecordingPill(
                session = session,
                cancelling = zone == VoiceSession.Zone.Cancel,
                anim = pillAnim,
            )
            RecordingHint(session = session, locked = locked, zone = zone)

            // The cancel button reports its right edge and the lock button its left edge, which
            // are the edges facing the mic. Both are re-reported on every layout pass.
            Row(
                modifier = Modifier.fillMaxWidth().height(120.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Left: cancel target; tappable while locked.
                SideButton(
                    icon = KcIcons.close,
                    label = "取消",
                    active = zone == VoiceSession.Zone.Cancel,
                    activeColor = colors.danger,
                    anim = sideAnim,
                    onEdge = { edgeX -> session.cancelEdge = edgeX },
                    rightEdge = true,
                    // In locked mode the left button cancels the recording.
                    onClick = if (locked) ({ session.finish(send = false) }) else null,
                )
                // Centre: the mic; tap to send while locked.
                BigMic(
                    session = session,
                    locked = locked,
                    cancelling = zone == VoiceSession.Zone.Cancel,
                    anim = micAnim,
                )

                // Right: drag target for locking.
                SideButton(
                    icon = KcIcons.lock,
                    label = "锁定",
                    active = zone == VoiceSession.Zone.Lock || locked,
                    activeColor = colors.fill,
                    anim = sideAnim,
                    onEdge = { edgeX -> session.lockEdge = edgeX },
                    rightEdge = false,
                    onClick = null,
                )
            }
        }
    }
}

/** The spring-in stagger shared by the pill / side buttons / big mic. */
@Composable
private fun rememberSpringIn(active: Boolean, delayMs: Long): State<Float> {
    // The Animatable is remembered once, so each restart of the effect animates from the current
    // value instead of jumping back to 0 or 1.
    val anim = remember { Animatable(0f) }
    LaunchedEffect(active) {
        if (active) {
            // Only the entry waits for the stagger delay. The exit starts at once with a short 140
            // ms tween.
            delay(delayMs)
            // A damping ratio below 1 overshoots past 1 for a moment. That is why every caller
            // clamps alpha with coerceIn.
            anim.animateTo(1f, spring(dampingRatio = 0.62f, stiffness = 380f))
        } else {
            anim.animateTo(0f, tween(140))
        }
    }
    // Callers read the value inside graphicsLayer, so each animation frame only redraws and does
    // not recompose.
    return anim.asState()
}

/**
 * The pill colour animates between fill and danger as the zone enters or leaves Cancel, and the
 * pill springs in from 86% scale and 28dp below its place.
 */
@Composable
private fun RecordingPill(
    session: VoiceSession,
    cancelling: Boolean,
    anim: State<Float>,
) {
    val colors = KcTheme.colors
    val pillColor by animateColorAsState(
        if (cancelling) colors.danger else colors.fill,
        tween(180, easing = easeSmooth),
        label = "pill",
    )
    Row(
        modifier = Modifier
            .graphicsLayer {
                val t = anim.value
                // t = 0 gives 0.86 scale; t = 1 gives full size with no offset. An overshoot such
                // as t = 1.05 makes it slightly larger and nudges it a little upward.
                scaleX = 0.86f + 0.14f * t
                scaleY = scaleX
                translationY = 28.dp.toPx() * (1f - t)
                alpha = t.coerceIn(0f, 1f)
            }
            .softShadow(22.dp, 12.dp, pillColor.copy(alpha = 0.55f), 24.dp)
            .height(64.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(pillColor)
            .padding(horizontal = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BreathingDot(cancelling = cancelling)
        // The seconds are split into minutes and seconds. For example, 75 shows as 01:15, and the
        // tnum feature keeps the digits a fixed width so the timer does not jitter.
        val seconds = session.seconds
        Text(
            text = "%02d:%02d".format(seconds / 60, seconds % 60),
            color = Color.White,
            style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.W700, fontFeatureSettings = "tnum"),
        )
        LiveWave(
            session = session,
            modifier = Modifier.width(150.dp).height(28.dp),
        )
    }
}

@Composable
private fun BreathingDot(cancelling: Boolean) {
    val pulse = rememberInfiniteTransition(label = "breath")
    // Reverse mode runs 0→1 over 900 ms and then back again, so one full breath takes 1.8 s.
    val t by pulse.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(900, easing = easeSmooth),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "dot",
    )
    Box(
        modifier = Modifier
            .size(10.dp)
            .graphicsLayer {
                // The scale ranges from 0.78 to 1.08 and the alpha from 0.55 to 1.0 over each
                // breath.
                scaleX = 0.78f + 0.3f * t
                scaleY = scaleX
                alpha = 0.55f + 0.45f * t
            }
            .background(if (cancelling) Color.White else Color(0xFFFF4D4F), CircleShape)
            .then(
                if (!cancelling) Modifier.border(1.5.dp, Color.White, CircleShape) else Modifier,
            ),
    )
}

/**
 * Live scrolling amplitude strip of the most recent samples, fading out
 * toward the left edge.
 */
@Composable
fun LiveWave(session: VoiceSession, modifier: Modifier) {
    Canvas(modifier) {
        // The width is split into equal cells. For example, a 150dp strip gives 6.25dp per cell,
        // with each bar centred in its cell.
        val cell = size.width / LIVE_BARS
        val bar = 3.dp.toPx()
        val minH = 3.dp.toPx()
        val fadePx = cell * 2f
        // subPhase is the fraction of a sample interval since the newest sample arrived. Every bar
        // shifts left by that fraction, so the strip scrolls smoothly between samples. The clamp
        // stops a late sample from pushing bars more than one cell.
        val subPhase = ((session.frameAt - session.sampleAt) / SAMPLE_MS.toFloat()).coerceIn(0f, 1f)
        val samples = session.bars
        // i = 0 is the newest sample at the right edge, and the loop walks toward older samples.
        for (i in 0..LIVE_BARS) {
            // Slots before the first recorded sample draw as 0, which gives minimum-height bars.
            val v = samples.getOrNull(samples.size - 1 - i) ?: 0
            val x = size.width - bar / 2f - (i + subPhase) * cell
            // Once a bar lies completely past the left edge, every older bar would too, so the
            // loop stops there.
            if (x < -bar) break
            // The sample scales linearly from minH to the full height. For example, v = 50 in a
            // 28dp strip gives 3 + 25 × 0.5 = 15.5dp.
            val h = minH + (size.height - minH) * (v / 100f)
            // Opacity ramps from 0 at the left edge to 1 at two cells in, and any x at or below 0
            // is fully transparent.
            val alpha = (x / fadePx).coerceIn(0f, 1f)
            drawRoundRect(
                color = Color.White.copy(alpha = alpha),
                topLeft = Offset(x - bar / 2f, (size.height - h) / 2f),
                size = Size(bar, h),
                cornerRadius = CornerRadius(bar / 2f, bar / 2f),
            )
        }
    }
}

/** Gesture-driven caption keeps the current instructions in view. */
@Composable
private fun RecordingHint(
    session: VoiceSession,
    locked: Boolean,
    zone: VoiceSession.Zone?,
) {
    // The branch order sets priority. A drag zone overrides everything, and the countdown from 50
    // s on overrides the locked hint.
    val key = when {
        zone == VoiceSession.Zone.Cancel -> "cancel"
        zone == VoiceSession.Zone.Lock -> "lock"
        session.seconds >= 50 -> "countdown"
        locked -> "locked"
        else -> "hold"
    }
    // Keying the crossfade on the hint kind means it fades only when the kind changes. The
    // countdown number updates in place each second.
    Crossfade(
        targetState = key,
        animationSpec = tween(160),
        label = "hint",
    ) { hintKey ->
        val textStyle = TextStyle(fontSize = 13.sp)
        val color = Color.White.copy(alpha = 0.78f)
        when (hintKey) {
            "countdown" -> Text(
                text = "${(60 - session.seconds).coerceAtLeast(0)} 秒后自动发送",
                color = color,
                style = textStyle,
            )
            "locked" -> Text(
                text = "已锁定 · 点中间发送，点 ✕ 取消",
                color = color,
                style = textStyle,
            )
            "hold" -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("松开发送 · 上滑到 ", color = color, style = textStyle)
                KcIcon(KcIcons.close, color, size = 14.dp)
                Text(" 取消", color = color, style = textStyle)
            }
            "cancel" -> Text(text = "松开手指，取消发送", color = color, style = textStyle)
            "lock" -> Text(text = "松开锁定，可以继续说", color = color, style = textStyle)
        }
    }
}

@Composable
private fun SideButton(
    icon: ImageVector,
    label: String,
    active: Boolean,
    activeColor: Color,
    anim: State<Float>,
    onEdge: (Float) -> Unit,
    rightEdge: Boolean,
    /** When non-null the button is tappable; otherwise it is only a drag target. */
    onClick: (() -> Unit)?,
) {
    // When active, the button fills with activeColor and grows 16%, animated by its own spring
    // separately from the shared entry animation.
    val activeTarget = if (active) 1f else 0f
    val activeAnim by animateFloatAsState(
        activeTarget,
        spring(dampingRatio = 0.6f, stiffness = 520f),
        label = "side",
    )
    val source = rememberInteraction()
    Box(
        modifier = Modifier
            .onGloballyPositioned { coordinates ->
                val rect = coordinates.boundsInWindow()
                // The edge is reported in window coordinates on every layout pass, so the session
                // always sees the button's current position.
                onEdge(if (rightEdge) rect.right else rect.left)
            }
            .size(56.dp)
            .graphicsLayer {
                val t = anim.value
                val emphasis = 1f + 0.16f * activeAnim
                // The button enters from half size. When active its size is multiplied by 1.16, so
                // at t = 1 an active button is drawn at 116%.
                scaleX = (0.5f + 0.5f * t) * emphasis
                scaleY = scaleX
                alpha = t.coerceIn(0f, 1f)
            }
            .pressScale(source, 0.9f)
            .background(lerp(Color.White.copy(alpha = 0.12f), activeColor, activeAnim.coerceIn(0f, 1f)), CircleShape)
            .then(
                if (onClick != null) {
                    // Taps are wired only when onClick is non-null. The lock button is always
                    // given null, so it only ever works as a drag target.
                    Modifier.clip(CircleShape).clickable(source, null, onClick = onClick)
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        KcIcon(icon, Color.White, size = 24.dp, contentDescription = label)
    }
}

@Composable
private fun BigMic(
    session: VoiceSession,
    locked: Boolean,
    cancelling: Boolean,
    anim: State<Float>,
) {
    val colors = KcTheme.colors
    val maxFollow = with(LocalDensity.current) { 36.dp.toPx() }
    // The mic follows the horizontal drag at 22%, capped at ±36dp. For example, a 100px drag moves
    // it 22px, while a 400px drag hits the cap.
    val followDx by animateFloatAsState(
        targetValue = (session.dragX * 0.22f).coerceIn(-maxFollow, maxFollow),
        animationSpec = spring(dampingRatio = 0.8f, stiffness = 700f),
        label = "follow",
    )
    val shrinkTarget = if (cancelling) 0.9f else 1f
    val shrink by animateFloatAsState(
        shrinkTarget,
        spring(dampingRatio = 0.6f, stiffness = 500f),
        label = "micShrink",
    )
    val source = rememberInteraction()
    // Locked: tap the big mic to send; tap ✕ on the left to cancel.
    Box(
        modifier = Modifier
            .size(136.dp)
            .graphicsLayer {
                val t = anim.value
                // The entry scale is multiplied by shrink, so in the Cancel zone the mic settles
                // at 90% size.
                scaleX = (0.6f + 0.4f * t) * shrink
                scaleY = scaleX
                alpha = t.coerceIn(0f, 1f)
                translationX = followDx
            },
        contentAlignment = Alignment.Center,
    ) {
        // Two rings that grow with the input level.
        Canvas(Modifier.size(136.dp)) {
            // The ring radii and opacities grow with session.level. At level 0 the rings sit at
            // 68dp and 56dp, and at level 1 they grow to 81.2dp and 64dp.
            val volume = session.level
            val micRadius = 46.dp.toPx()
            drawCircle(
                color = Color.White.copy(alpha = 0.06f + 0.05f * volume),
                radius = micRadius + 22.dp.toPx() * (1f + 0.6f * volume),
            )
            drawCircle(
                color = Color.White.copy(alpha = 0.12f + 0.06f * volume),
                radius = micRadius + 10.dp.toPx() * (1f + 0.8f * volume),
            )
        }
        Box(
            modifier = Modifier
                .size(92.dp)
                .pressScale(source, 0.92f)
                .background(Color.White, CircleShape)
                .then(
                    if (locked) {
                        // The mic is tappable only while locked, and a tap ends the session and
                        // sends the recording.
                        Modifier.clip(CircleShape).clickable(
                            source,
                            null,
                            onClick = { session.finish(send = true) },
                        )
                    } else {
                        Modifier
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // While locked the icon crossfades from the mic to the send arrow. Unlocked, the mic
            // icon is muted while in the Cancel zone.
            Crossfade(
                targetState = locked,
                animationSpec = tween(180),
                label = "micIcon",
            ) { isLocked ->
                if (isLocked) {
                    KcIcon(KcIcons.send, colors.fill, size = 30.dp, contentDescription = "发送")
                } else {
                    KcIcon(
                        KcIcons.mic,
                        if (cancelling) colors.muted else colors.fill,
                        size = 32.dp,
                        contentDescription = "录音中",
                    )
                }
            }
        }
    }
}
