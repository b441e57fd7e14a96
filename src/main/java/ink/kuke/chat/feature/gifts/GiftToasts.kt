package ink.kuke.chat.feature.gifts

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.ChatRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Time a toast stays fully shown before its exit animation starts.
 */
private const val LifetimeMs = 5_000L

/**
 * Global gift listener: absorbs every `gift.received` realtime event into [Gifts]
 * and raises an in-app toast for each newly seen gift record.
 */
@Composable
fun BoxScope.GiftToastHost(graph: AppGraph) {
    val session by graph.session.session.collectAsStateWithLifecycle()
    val me = session?.user?.id
    var lastMe by remember { mutableStateOf(me) }
    val queue = remember { mutableStateListOf<GiftRecord>() }
    // Never cleared here, so an id toasted once stays suppressed for the life of this composition.
    val seen = remember { HashSet<Long>() }
    val view = LocalView.current
    var visible by remember { mutableStateOf(false) }

    // Reset gift state when the signed-in account changes, and remember this user's id.
    LaunchedEffect(me) {
        // A null lastMe means no account was signed in before, so signing in skips the reset;
        // switching accounts or signing out clears Gifts. seen and queue are kept.
        if (lastMe != null && me != lastMe) Gifts.reset()
        lastMe = me
        Gifts.meId = me
    }

    // One listener per graph: absorb every gift event, and toast each record once.
    LaunchedEffect(graph) {
        graph.realtime.events.collect { e ->
            if (e.type != "gift.received") return@collect
            val rec = parseGiftRecord(e.data["record"]) ?: return@collect
            Gifts.absorb(rec)
            // Ids are marked seen even when the queue already holds 4, so an overflowed gift is
            // still absorbed but never toasted later.
            if (seen.add(rec.id) && queue.size < 4) queue.add(rec)
        }
    }

    val current = queue.firstOrNull()
    // Keyed on the head record's id, so removing the head restarts this effect for the next
    // record. Ids are unique in the queue because of seen.
    LaunchedEffect(current?.id) {
        if (current == null) return@LaunchedEffect
        visible = true
        Haptics.tick(view)
        delay(LifetimeMs)
        visible = false
        // Matches the exit animation length; keep it in step with the delay in dismiss.
        delay(260)
        // Removing the head changes current, which cancels this effect and shows the next record.
        queue.remove(current)
    }

    val scope = rememberCoroutineScope()

    // A manual dismissal removes the head early, so the key change above cancels the pending
    // timer.
    fun dismiss() {
        if (current == null) return
        visible = false
        // Wait out the exit anim, then drop the record.
        scope.launch {
            delay(260)
            queue.remove(current)
        }
    }

    androidx.compose.animation.AnimatedVisibility(
        visible = visible && current != null,
        modifier =
            Modifier.align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp),
        enter =
            fadeIn() + slideInVertically(spring(0.68f, 420f)) { -it } + scaleIn(initialScale = 0.92f),
        exit = fadeOut() + slideOutVertically { -it / 2 },
    ) {
        // Hold the last record so the exit transition still has content to draw.
        var shown by remember { mutableStateOf(current) }
        // shown only follows non-null records, so the last one stays drawn while the exit runs.
        if (current != null) shown = current
        shown?.let { rec -> GiftToast(graph, rec, ::dismiss) }
    }
}

/** The translucent gift toast: swipe up to dismiss, tap to open the chat. */
@Composable
private fun GiftToast(graph: AppGraph, record: GiftRecord, onDismiss: () -> Unit) {
    val c = KcTheme.colors
    val nav = LocalAppNav.current
    val cat by Gifts.catalog.collectAsStateWithLifecycle()
    val charmUnit = cat?.charmLabel ?: "心意值"
    val from = record.fromUser?.name ?: "有人"
    // Deep-link to the chat the gift actually happened in. `isHere` = you're
    // already reading it → tap just dismisses.
    val isHere =
        record.conversationId != null &&
            record.conversationId == graph.conversations.visibleConversationId
    var detail =
        when {
            // Priority order: a personal message wins, then a wearable item, then the charm
            // amount.
            record.message != null -> "「${record.message}」"
            record.item != null -> "已经放进你的装扮里"
            else -> "$charmUnit +${coins(record.amount)}"
        }
    // The birthday prefix is added on top of whichever detail was chosen.
    if (record.onBirthday) detail = "生日礼物 · $detail"

    // Swipe-to-dismiss: the negative drag offset (points up = dismiss); 0 = at rest.
    val drag = remember(record.id) { Animatable(0f) }
    // Icon wiggle: springs from 0.4 up to full size when the toast appears.
    val gloss = remember { Animatable(0.4f) }
    val swipe = rememberCoroutineScope()
    val interaction = rememberInteraction()
    LaunchedEffect(record.id) { gloss.animateTo(1f, spring(0.38f, 300f)) }

    Row(
        modifier =
            Modifier
                .widthIn(max = 420.dp)
                .graphicsLayer {
                    // Drag up to dismiss (translationY is negative); the pill fades as
                    // it travels so the flick-away reads as gone, not snapped off.
                    translationY = drag.value.coerceAtMost(0f)
                    // The pill fades linearly over 300 px of upward drag: at -150 alpha is 0.5, at
                    // -300 it is 0.
                    alpha = (1f + drag.value / 300f).coerceIn(0f, 1f)
                }.pointerInput(record.id) {
                    detectVerticalDragGestures(
                        onDragEnd = {
                            swipe.launch {
                                // Past the threshold the pill is flicked away (dismiss);
                                // a small drag springs back rather than closing.
                                if (drag.value < -40f) {
                                    onDismiss()
                                } else {
                                    drag.animateTo(0f, spring())
                                }
                            }
                        },
                        onDragCancel = { swipe.launch { drag.animateTo(0f, spring()) } },
                    ) { change, dragAmount ->
                        change.consume()
                        swipe.launch {
                            // Accumulate the drag, allowing a small rubber-band below rest.
                            drag.snapTo((drag.value + dragAmount).coerceAtMost(12f))
                        }
                    }
                }.pressScale(interaction, pressed = 0.97f)
                .clip(RoundedCornerShape(22.dp))
                .background(c.text.copy(alpha = 0.92f))
                .clickable(interactionSource = interaction, indication = null) {
                    // Dismiss first so the toast runs its exit while navigation happens.
                    onDismiss()
                    // When conversationId is null, this falls back to the signed-in user's own
                    // profile via Gifts.meId. Nothing happens if both are null.
                    if (!isHere) record.conversationId?.let { nav.go(ChatRoute(it)) } ?: Gifts.meId?.let { nav.go(UserRoute(it)) }
                }.padding(start = 6.dp, top = 6.dp, end = 14.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(Brush.radialGradient(listOf(GiftColors.gold.copy(alpha = 0.45f), GiftColors.rose.copy(alpha = 0.2f)))),
            contentAlignment = Alignment.Center,
        ) {
            GiftThing(
                record.gift,
                record.item,
                size = 32.dp,
                modifier =
                    Modifier.graphicsLayer {
                        scaleX = gloss.value
                        scaleY = gloss.value
                        // Tilt shrinks with scale: at gloss 0.4 the icon is rotated -14.4°, at 1
                        // it is upright.
                        rotationZ = (1f - gloss.value) * -24f
                    },
                wearer = record.toUser?.let { Wearer(it.id, it.name, it.avatarUrl) },
                text = "礼",
            )
        }
        // fill = false lets the text column shrink to its content, so short toasts stay narrow
        // within the 420 dp cap.
        Column(Modifier.padding(start = 10.dp).weight(1f, fill = false)) {
            Text(
                // The count is folded into the label rather than shown as a separate badge.
                "$from 送了你 ${giftThingLabel(record.kind, record.gift, record.item, record.count)}",
                fontSize = 13.5.sp,
                fontWeight = FontWeight.W600,
                color = c.chat,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(detail, fontSize = 12.sp, color = c.chat.copy(alpha = 0.72f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (!isHere) KcIcon(KcIcons.chevron, c.chat.copy(alpha = 0.6f), Modifier.padding(start = 6.dp), size = 16.dp)
    }
}
