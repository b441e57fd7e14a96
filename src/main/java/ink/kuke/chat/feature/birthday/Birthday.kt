/*
 * Shows a birthday cake mark next to a user and plays a one-time full-screen celebration when the
 * backend says the signed-in user should be celebrated today. BirthdayCelebration asks the server,
 * checks a per-day key in SharedPreferences, and if the scene has not played yet, records the key
 * and shows BirthdayScene. Closing the scene by timer, tap, back or button goes through one
 * guarded close() that hides it and tells the server it was celebrated. BirthdayScene runs two
 * animations: a spring for the card's entrance and a linear timeline for the seeded confetti and
 * the sparkles.
 */
package ink.kuke.chat.feature.birthday

import android.content.Context

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.ui.components.rememberReducedMotion
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

import java.time.LocalDate
import java.time.ZoneId

import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

private const val PREFS = "birthday"

/**
 * The key is the user id, a colon and the ISO date in the fixed Asia/Shanghai zone, so the day
 * rolls over at that zone's midnight whatever the device zone is.
 */
private fun todayKey(userId: Long): String {
    val today = LocalDate.now(ZoneId.of("Asia/Shanghai"))
    return "$userId:$today"
}

/**
 * Only one key is stored under "played", so it matches only the last user and day that played; a
 * new day or another account never matches.
 */
private fun playedLocally(context: Context, key: String): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("played", null) == key

private fun rememberPlayed(context: Context, key: String) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("played", key).apply()
}

/**
 * 生日标记：visible 为真时显示一个蛋糕图标。
 */
@Composable
fun BirthdayMark(visible: Boolean, iconSize: Dp = 14.dp, modifier: Modifier = Modifier) {
    if (!visible) return
    KcIcon(
        icon = KcIcons.cake,
        tint = Color(0xFFE8618C),
        modifier = modifier.padding(start = 4.dp),
        size = iconSize,
        contentDescription = "今天生日",
    )
}

/**
 * 向后端请求今天是否该庆祝生日，是则播放一次庆祝场景。
 *
 * 本地记录当天已播放，避免重复播放；关闭场景时通知服务端已庆祝。
 */
@Composable
fun BirthdayCelebration(graph: AppGraph) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reducedMotion = rememberReducedMotion()
    var show by remember { mutableStateOf(false) }
    val session by graph.session.session.collectAsStateWithLifecycle()
    // With no signed-in user nothing below runs, so no request is made and no scene is composed.
    val user = session?.user ?: return

    // Keyed on the user id, so switching accounts repeats the check for the new user.
    LaunchedEffect(user.id) {
        // A network failure or a reply that is not a JSON object ends the check silently.
        val today = runCatching { graph.api.get("/users/me/birthday") as? JsonObject }.getOrNull()
            ?: return@LaunchedEffect
        // Only a literal JSON true continues; a missing field, null, a string or false all skip
        // the celebration.
        if ((today["celebrate_today"] as? JsonPrimitive)?.booleanOrNull != true) return@LaunchedEffect
        val key = todayKey(user.id)
        // The server still says to celebrate but this device already played the scene today, so it
        // only repeats the "celebrated" report and shows nothing.
        if (playedLocally(context, key)) {
            runCatching { graph.api.post("/users/me/birthday/celebrated") }
            return@LaunchedEffect
        }
        // The key is saved before showing, so if the app dies mid-scene it is not replayed that
        // day.
        rememberPlayed(context, key)
        show = true
    }

    fun close() {
        // The timer, back press, overlay tap and button can all call close(); this guard makes
        // sure only the first call hides the scene and posts the report.
        if (!show) return
        show = false
        scope.launch { runCatching { graph.api.post("/users/me/birthday/celebrated") } }
    }

    // The effect and BackHandler below exist only while the scene shows, so the timer starts fresh
    // each time show turns true and is cancelled when it turns false.
    if (!show) return
    LaunchedEffect(Unit) {
        // With reduced motion there is no auto-dismiss; the user must press the button in the
        // card.
        if (reducedMotion) return@LaunchedEffect
        delay(SCENE_MS)
        close()
    }
    BackHandler(onBack = ::close)
    BirthdayScene(name = user.displayName, reduced = reducedMotion, onClose = ::close)
}

/**
 * Used both as the auto-close delay and as the confetti timeline length, so the scene closes as
 * the fall finishes.
 */
private const val SCENE_MS = 4_200L

@Composable
private fun BirthdayScene(name: String, reduced: Boolean, onClose: () -> Unit) {
    val colors = KcTheme.colors
    // Starting at 1 when reduced shows the card fully at once, because the effect below then
    // animates nothing.
    val enter = remember { Animatable(if (reduced) 1f else 0f) }
    val fall = remember { Animatable(0f) }

    LaunchedEffect(Unit) {
        if (reduced) return@LaunchedEffect
        // The entrance spring runs in its own child coroutine so it plays alongside the fall. A
        // damping ratio below 1 overshoots past 1, which is why the reads of enter.value below are
        // clamped.
        launch { enter.animateTo(1f, spring(dampingRatio = 0.62f, stiffness = 260f)) }
        fall.animateTo(1f, tween(durationMillis = SCENE_MS.toInt(), easing = LinearEasing))
    }

    // 彩纸：落点/节奏/摆动用固定种子生成，只算一次。
    val confetti = remember {
        // A fixed seed gives the same 54 pieces every time. Delay falls in 0–0.35, speed in
        // 0.75–1.35, drift in ±0.09 of the width and spin in ±450 degrees.
        val r = Random(7)
        List(54) { i ->
            Confetti(
                x = r.nextFloat(),
                delay = r.nextFloat() * 0.35f,
                speed = 0.75f + r.nextFloat() * 0.6f,
                drift = (r.nextFloat() - 0.5f) * 0.18f,
                spin = (r.nextFloat() - 0.5f) * 900f,
                color = ConfettiColors[i % ConfettiColors.size],
                w = 5f + r.nextFloat() * 4f,
                h = 9f + r.nextFloat() * 6f,
            )
        }
    }

    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(10f)
            .background(Color.Black.copy(alpha = 0.55f * enter.value.coerceIn(0f, 1f)))
            // 点蒙层即可跳过；减弱动效时蒙层不响应点击，改用下方按钮关闭。
            .clickable(interactionSource = interaction, indication = null, enabled = !reduced, onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        if (!reduced) {
            Canvas(Modifier.fillMaxSize()) {
                val t = fall.value
                confetti.forEach { p ->
                    val local = ((t - p.delay) / (1f - p.delay)).coerceIn(0f, 1f)
                    if (local <= 0f) return@forEach
                    // A piece starts 20dp above the top. With speed above 1 it passes the bottom
                    // before its progress reaches 1. At speed 0.75 it ends at 0.75 of the height
                    // plus 40dp, less 20dp.
                    val y = -20.dp.toPx() + (size.height + 40.dp.toPx()) * local * p.speed
                    // Sideways sway follows sin(local·6), just under one full cycle over the fall.
                    val x = size.width * (p.x + p.drift * sin(local * 6f))
                    // Fades over the last 15% of progress, e.g. local 0.925 gives alpha 0.5.
                    val alpha = if (local > 0.85f) (1f - local) / 0.15f else 1f
                    // Turns about the piece's own centre by up to its full spin angle in degrees.
                    rotate(p.spin * local, Offset(x, y)) {
                        drawRect(
                            color = p.color.copy(alpha = alpha),
                            topLeft = Offset(x - p.w / 2f, y - p.h / 2f),
                            size = Size(p.w.dp.toPx() / 2.2f, p.h.dp.toPx() / 2.2f),
                        )
                    }
                }
            }
        }

        val appear = enter.value
        Column(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .padding(horizontal = 28.dp)
                .graphicsLayer {
                    // Grows from 0.82 to 1.0 as the entrance goes from 0 to 1. The spring
                    // overshoot can briefly push it past 1, giving a small bounce.
                    scaleX = 0.82f + 0.18f * appear
                    scaleY = scaleX
                    alpha = appear.coerceIn(0f, 1f)
                }
                .background(colors.panel, RoundedCornerShape(26.dp))
                .padding(horizontal = 24.dp, vertical = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.size(96.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(96.dp)) {
                    drawCircle(Brush.radialGradient(listOf(Color(0xFFFFB7CB).copy(alpha = 0.55f), Color.Transparent)))
                    // 八个亮点随彩纸进度绕圈转动。
                    if (!reduced) {
                        for (i in 0 until 8) {
                            // Eight dots 45° apart. Together they turn 90° over the whole confetti
                            // timeline.
                            val a = Math.toRadians(i * 45.0 + fall.value * 90.0)
                            // 44% of the 96dp box keeps the dots just inside the glow circle.
                            val r = size.minDimension * 0.44f
                            drawCircle(
                                color = Color(0xFFFFC94D).copy(alpha = 0.8f),
                                radius = 2.5.dp.toPx(),
                                center = Offset(center.x + (r * cos(a)).toFloat(), center.y + (r * sin(a)).toFloat()),
                            )
                        }
                    }
                }
                Box(
                    Modifier
                        .size(64.dp)
                        .background(Color(0xFFFFE3EC), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    KcIcon(icon = KcIcons.cake, tint = Color(0xFFE8618C), size = 36.dp)
                }
            }

            Spacer(Modifier.height(14.dp))
            Text("生日快乐", color = colors.text, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(4.dp))
            Text(
                name,
                color = colors.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
            Spacer(Modifier.height(8.dp))
            Text("愿新的一岁，所想皆如愿。", color = colors.muted, style = KcTheme.type.secondary, textAlign = TextAlign.Center)
            Spacer(Modifier.height(18.dp))
            // This button is the only way to close the scene under reduced motion, because the
            // overlay click is disabled there.
            if (reduced) {
                androidx.compose.foundation.layout.Box(
                    Modifier
                        .clip(RoundedCornerShape(22.dp))
                        .background(colors.fill)
                        .clickable(onClick = onClose)
                        .padding(horizontal = 28.dp, vertical = 11.dp),
                ) {
                    Text("收下祝福", color = colors.onFill, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                Text("点一下跳过", color = colors.subtle, style = KcTheme.type.caption)
            }
        }
    }
}

/**
 * x and delay are fractions of the width and of the timeline; w and h are base sizes scaled when
 * drawn.
 */
private data class Confetti(
    val x: Float,
    val delay: Float,
    val speed: Float,
    val drift: Float,
    val spin: Float,
    val color: Color,
    val w: Float,
    val h: Float,
)

/**
 * Pieces take colours by index modulo six, so the 54 pieces give nine of each colour.
 */
private val ConfettiColors = listOf(
    Color(0xFFFF6B9A),
    Color(0xFFFFC94D),
    Color(0xFF5CC8FF),
    Color(0xFF8C7BFF),
    Color(0xFF4FD1A5),
    Color(0xFFFF8A4C),
)
