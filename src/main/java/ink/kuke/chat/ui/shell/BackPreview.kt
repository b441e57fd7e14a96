/*
 * Drives a predictive back preview for navigation pages in three parts that share gesture state
 * through BackFx. PredictiveBackHost installs a BackRelay on the activity's back dispatcher and
 * gives its content a child dispatcher, so gesture events reach the content's callbacks through
 * the relay. PopRound combines BackFx with its own enter/exit transition to shrink, shift, shadow
 * and round the leaving page and to dim or slide the revealed one. BackArrow draws an edge arrow
 * whose position and size follow the gesture progress and touch height.
 */
package ink.kuke.chat.ui.shell

import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry

import ink.kuke.chat.ui.components.easeSmooth
import ink.kuke.chat.ui.components.softShadow
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.theme.KcTheme

import kotlin.math.roundToInt

/**
 * Предсказуемый жест «назад»: жест родительского диспатчера пересылается в дочерний
 * с масштабированным прогрессом (SEEK_SCALE), а состояние жеста хранится в BackFx
 * для анимаций страниц и стрелки.
 */

/** Длительность анимации возврата, мс. */
const val BACK_MS = 320

/** Множитель прогресса жеста для событий дочернего диспатчера. */
const val SEEK_SCALE = 0.4f
/**
 * Gesture progress at which the preview is fully developed and the arrow is armed; any progress of
 * 0.35 or more gives previewOf 1.
 */
private const val THRESHOLD = 0.35f

/**
 * Перехватывает системный жест «назад» и пересылает его в дочерний диспатчер, который
 * становится текущим для [content]. Перехват включён, только пока у дочернего диспатчера
 * есть включённые обработчики.
 */
@Composable
fun PredictiveBackHost(content: @Composable () -> Unit) {
    // Throws if no back dispatcher owner is provided above this composable.
    val parent = checkNotNull(LocalOnBackPressedDispatcherOwner.current)
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val enabled = remember { mutableStateOf(false) }
    // The second constructor argument is called whenever the child dispatcher gains or loses
    // enabled callbacks, so enabled mirrors whether anything inside content currently wants back
    // events.
    val dispatcher = remember { OnBackPressedDispatcher(null) { enabled.value = it } }
    // Re-created when the lifecycle owner changes, so callbacks added through it follow the
    // current lifecycle, while the dispatcher itself stays the same instance.
    val owner = remember(lifecycleOwner) {
        object : OnBackPressedDispatcherOwner {
            override val onBackPressedDispatcher = dispatcher
            override val lifecycle: Lifecycle
                get() = lifecycleOwner.lifecycle
        }
    }
    val forwarder = remember { BackRelay(dispatcher, scope, view) }
    // The relay is switched on only while the child has enabled callbacks; otherwise the parent
    // dispatcher handles back without it.
    LaunchedEffect(enabled.value) { forwarder.isEnabled = enabled.value }
    DisposableEffect(parent, lifecycleOwner) {
        // Added with the lifecycle owner, so the parent dispatcher ties the relay to that
        // lifecycle; the relay is removed when the parent or the lifecycle owner changes or this
        // leaves composition.
        parent.onBackPressedDispatcher.addCallback(lifecycleOwner, forwarder)
        onDispose { forwarder.remove() }
    }
    // Callbacks that content adds through LocalOnBackPressedDispatcherOwner land on the child
    // dispatcher rather than the activity's.
    CompositionLocalProvider(LocalOnBackPressedDispatcherOwner provides owner) { content() }
}

/** Доля предпросмотра: прогресс жеста, нормированный на порог. */
private fun previewOf(p: Float) = (p / THRESHOLD).coerceIn(0f, 1f)

/**
 * Анимация страницы навигатора при возврате. Роль страницы определяется по id её
 * NavBackStackEntry: выходящая страница уменьшается, сдвигается вправо, получает тень
 * и скругление; входящая затемняется, а при возврате кнопкой ещё и выезжает слева.
 */
@OptIn(ExperimentalAnimationApi::class)
@Composable
fun AnimatedContentScope.PopRound(entry: NavBackStackEntry, content: @Composable () -> Unit) {
    // The id is compared with BackFx.exitId and BackFx.enterId to decide whether this page is
    // leaving, entering or neither.
    val id = entry.id
    // Runs from 0 to 1 over BACK_MS while this content moves to PostExit, and stays at 0
    // otherwise.
    val exitT by transition.animateFloat(
        transitionSpec = { tween(BACK_MS, easing = LinearEasing) },
        label = "backExit",
    ) { if (it == EnterExitState.PostExit) 1f else 0f }
    // Starts at 1 in PreEnter and falls to 0 as this content becomes visible, so it measures how
    // much of the entry is still left.
    val enterT by transition.animateFloat(
        transitionSpec = { tween(BACK_MS, easing = LinearEasing) },
        label = "backEnter",
    ) { if (it == EnterExitState.PreEnter) 1f else 0f }

    val gesture = BackFx.gesture.value
    val progress = if (gesture) BackFx.progress.value.coerceAtLeast(0f) else 0f
    // A page counts as leaving as soon as a gesture has any progress, before its transition
    // starts, so the preview shows while the finger is still down.
    val exitSide = (BackFx.exitId == id && (exitT > 0f || (gesture && progress > 0f)))
    val isEnter = BackFx.enterId == id && enterT > 0f && !exitSide
    // Any other page that is still entering gets only a growing shadow.
    val restingPushed = !exitSide && !isEnter && enterT > 0f

    // Прогресс выхода в момент отпускания пальца; -1 — ещё не отпущен.
    var releasedAt by remember { mutableFloatStateOf(-1f) }
    // Captures exitT once, when the finger lifts; SideEffect defers the state writes until the
    // composition is applied. BackFx.releaseAt lets the entering page, composed separately, fade
    // its dim from the same point.
    if (exitSide && gesture && BackFx.released.value && releasedAt < 0f) {
        SideEffect {
            releasedAt = exitT
            BackFx.releaseAt = exitT
        }
    }
    // Clears the capture once this page stops leaving, so the next gesture records its own release
    // point.
    if (!exitSide && releasedAt >= 0f) {
        SideEffect { releasedAt = -1f }
    }

    // Non-zero only on the leaving page during a gesture; for example, progress 0.175 gives 0.5.
    val fr = if (exitSide && gesture) previewOf(progress) else 0f
    // Доля анимации выхода: при жесте — только часть, пройденная после отпускания.
    val lag = when {
        !exitSide -> 0f
        !gesture -> easeSmooth.transform(exitT)
        // Rescales the exit remaining after release to 0..1; released at 0.2 with exitT 0.6 gives
        // 0.4 / 0.8 = 0.5. The divisor floor avoids dividing by zero when released at 1.
        releasedAt >= 0f -> ((exitT - releasedAt) / (1f - releasedAt).coerceAtLeast(0.001f)).coerceIn(0f, 1f)
        else -> 0f
    }
    val round = 32.dp * fr
    val shadowA = when {
        // On a button-driven exit the shadow reaches full strength at exitT 0.1; in both cases it
        // drops to 40% as lag reaches 1.
        exitSide -> (if (gesture) fr else (exitT * 10f).coerceAtMost(1f)) * (1f - 0.6f * lag)
        restingPushed -> (enterT * 5f).coerceAtMost(1f)
        else -> 0f
    }

    val shell = Modifier
        .fillMaxSize()
        .graphicsLayer {
            if (exitSide) {
                // При жесте уход после отпускания сглаживается (smoothstep).
                val eased = if (gesture) lag * lag * (3f - 2f * lag) else lag
                // With full preview and no lag the page sits 26dp to the right at 90% scale; as
                // eased grows it slides out by up to its full width. Smoothstep turns lag 0.25
                // into 0.15625.
                translationX = 26.dp.toPx() * fr + size.width * eased
                scaleX = 1f - 0.1f * fr
                scaleY = scaleX
            } else if (isEnter && !gesture) {
                // On a button return the revealed page slides in from the left, starting up to 28%
                // of its width away.
                translationX = -size.width * 0.28f * (1f - easeSmooth.transform(1f - enterT))
            }
        }
    val shadow = if (shadowA > 0f) {
        Modifier
            .then(
                if (fr > 0f) {
                    // During the preview the soft shadow uses the same corner radius as the clip.
                    Modifier.softShadow(22.dp, 4.dp, Color.Black.copy(alpha = shadowA * 0.22f), round)
                } else {
                    Modifier
                }
            )
            .drawBehind {
                // Без предпросмотра тень рисуется градиентом слева от страницы.
                if (fr > 0f) return@drawBehind
                // Without a preview a 22dp strip is drawn just left of the page, fading from
                // transparent to black.
                val w = 22.dp.toPx()
                drawRect(
                    brush = Brush.horizontalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = shadowA * 0.16f)),
                        startX = -w,
                        endX = 0f,
                    ),
                    topLeft = Offset(-w, 0f),
                    size = Size(w, size.height),
                )
            }
    } else {
        Modifier
    }
    // The clip is applied after the shadow modifiers in the chain, so the shadow drawn outside the
    // page bounds is not cut by the rounded shape.
    val modifier = shell
        .then(shadow)
        .then(if (round > 0.dp) Modifier.clip(RoundedCornerShape(round)) else Modifier)
        .drawWithContent {
            drawContent()
            if (isEnter) {
                // During a gesture the dim starts at 0.3 and eases to 0.16 at full preview. After
                // release, with releaseAt 0.2 and back 0.6, after is 0.5 and the dim halves.
                val dim = if (gesture) {
                    // После отпускания затемнение гаснет вместе с оставшейся анимацией.
                    val releaseAt = BackFx.releaseAt
                    val back = 1f - enterT
                    val after = if (releaseAt >= 0f) {
                        ((back - releaseAt) / (1f - releaseAt).coerceAtLeast(0.001f)).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                    (0.3f - previewOf(BackFx.progress.value) * 0.14f) * (1f - after)
                } else {
                    // On a button return the dim fades from 0.14 to nothing as enterT falls to 0.
                    0.14f * enterT
                }
                if (dim > 0f) drawRect(Color.Black.copy(alpha = dim))
            }
        }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/** Стрелка у левого края, видимая во время жеста «назад». */
@Composable
fun BackArrow() {
    // Nothing is composed outside a gesture.
    if (!BackFx.gesture.value) return
    val progress = BackFx.progress.value.coerceAtLeast(0f)
    val released = BackFx.released.value
    val c = KcTheme.colors
    val density = LocalDensity.current
    // Uses the same threshold as the preview, so the arrow arms exactly when the preview is full.
    val armed = progress >= THRESHOLD
    // Fades out over 140ms once the finger lifts or progress returns to zero.
    val shown by animateFloatAsState(
        targetValue = if (released || progress <= 0.001f) 0f else 1f,
        animationSpec = tween(140),
        label = "arrowShown",
    )
    // Стрелка слегка увеличивается, когда жест прошёл порог.
    val pulseS by animateFloatAsState(
        targetValue = if (armed) 1.14f else 1.00f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 700f),
        label = "arrowArm",
    )
    if (shown <= 0.01f) return
    // The launch completes within the first 12% of progress; progress 0.06 gives 0.5.
    val launch = (progress / 0.12f).coerceIn(0f, 1f)
    val d = 40.dp
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset {
                    val sz = d.roundToPx()
                    // x moves from -40dp, off the edge, to 12dp; at launch 0.5 it is -14dp. y
                    // centres the 40dp circle on the touch height in pixels.
                    IntOffset(
                        with(density) { (-d + (d + 12.dp) * launch).roundToPx() },
                        (BackFx.touchY.floatValue - sz / 2f).roundToInt(),
                    )
                }
                .graphicsLayer {
                    // At launch 0.5 the scale is 0.75; arming multiplies it by a springy pulse of
                    // up to 1.14.
                    val s = (0.5f + launch * 0.5f) * pulseS
                    scaleX = s
                    scaleY = s
                    alpha = shown
                }
                .softShadow(8.dp, 3.dp, Color.Black.copy(alpha = 0.18f), 20.dp)
                .size(d)
                .background(if (armed) c.accent else c.raised, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // When armed, the icon turns white on the accent fill.
            KcIcon(KcIcons.arrowLeft, tint = if (armed) Color.White else c.text, size = 20.dp)
        }
    }
}
