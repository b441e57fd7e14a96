/*
 * Keeps a global, snapshot-backed list of notices and draws the first few as a stack of cards
 * under the status bar. Callers add or replace entries through Notices.show. NoticeHost reads
 * Notices.items and composes one NoticeCard per visible notice, keyed by the notice key. Removal
 * takes two steps: a timer, swipe, click or dismiss sets leaving, then the card's own effect plays
 * the exit animation and calls Notices.remove. Each card reports its measured height back to the
 * host, so the cards behind can be placed relative to the front card.
 */
package ink.kuke.chat.ui.components

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Global source of notices; newest first, at most [MaxVisible] kept. */
object Notices {
    /**
     * Caps how many notices are stored, while the host composes only the first MAX_VISIBLE (3), so
     * a fourth stays hidden until one ahead of it is removed.
     */
    private const val MaxVisible = 4
    /**
     * A snapshot list, so NoticeHost recomposes on every add, replace or remove; index 0 is the
     * front card.
     */
    internal val items = mutableStateListOf<Notice>()

    /**
     * An existing key is replaced in place and keeps its position; a new key is inserted at the
     * front, then the list is trimmed from the end. Example: with keys [d,c,b,a], showing e gives
     * [e,d,c,b,a], and a is dropped to keep four.
     */
    fun show(notice: Notice) {
        val existing = items.indexOfFirst { it.key == notice.key }
        if (existing >= 0) items[existing] = notice else items.add(0, notice)
        while (items.size > MaxVisible) items.removeAt(items.lastIndex)
    }

    /**
     * Only flags the first match as leaving; the card's effect then animates it out and removes
     * it, and an unknown key does nothing.
     */
    fun dismiss(key: String) {
        items.firstOrNull { it.key == key }?.leaving = true
    }

    /**
     * Notice does not override equals, so this removes by identity; a notice already replaced
     * under the same key is not affected.
     */
    internal fun remove(notice: Notice) {
        items.remove(notice)
    }

    /**
     * Drops every notice at once, with no exit animation, because the cards leave composition
     * directly.
     */
    fun clear() {
        items.clear()
    }
}

/**
 * Number of cards composed at once, one fewer than Notices keeps.
 */
private const val MAX_VISIBLE = 3

/** 叠卡式通知层。 */
@Composable
fun NoticeHost(modifier: Modifier = Modifier) {
    // Reading the snapshot list here subscribes the host to its changes; with nothing to show, it
    // emits no layout at all.
    val notices = Notices.items
    if (notices.isEmpty()) return

    val reducedMotion = rememberReducedMotion()
    // Heights are keyed by notice key, so a notice replaced under the same key starts from its
    // last measured height.
    val heights = remember { mutableStateMapOf<String, Int>() }
    // 每张卡的实测高度（px）；最前一张的高度作为后排卡片的偏移基准。
    val newest = notices.firstOrNull()
    // This is zero until the front card has been measured, which turns off the peek offset for the
    // cards behind it.
    val newestHeight = newest?.let { heights[it.key] } ?: 0

    Box(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(start = 12.dp, top = 6.dp, end = 12.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        notices.forEachIndexed { index, notice ->
            if (index >= MAX_VISIBLE) return@forEachIndexed
            // Keying by notice.key keeps a card's remembered state when its index changes, or when
            // show replaces it under the same key, so a replacement does not replay the entry
            // slide.
            key(notice.key) {
                // zIndex is 3, 2 and 1 from front to back, so the front card draws over the
                // others.
                NoticeCard(
                    notice = notice,
                    depth = index,
                    peekBase = newestHeight,
                    reducedMotion = reducedMotion,
                    onMeasured = { heights[notice.key] = it },
                    modifier = Modifier.zIndex((MAX_VISIBLE - index).toFloat()),
                )
            }
        }
    }
}

/**
 * Draws one notice at a stack depth (0 = front) and owns its timer, exit animation and swipe
 * gesture; only the front card counts down, takes drags and accepts clicks.
 */
@Composable
private fun NoticeCard(
    notice: Notice,
    depth: Int,
    peekBase: Int,
    reducedMotion: Boolean,
    onMeasured: (Int) -> Unit,
    modifier: Modifier,
) {
    val kc = KcTheme.colors
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // The gesture block is set up only once per key and depth, so it reads the current notice
    // through this state and flags the right object after a replacement.
    val latest by rememberUpdatedState(notice)

    // 入场：从本卡高度之外滑下。
    val appear = remember { Animatable(if (reducedMotion) 1f else 0f) }
    // 纵向拖动位移（仅手势路径用）
    val dismiss = remember { Animatable(0f) }
    // measuredH：本卡实测高度，由 onSizeChanged 写入。
    var measuredH by remember { mutableIntStateOf(0) }
    // 手指按住期间暂停定时消失
    var holding by remember { mutableStateOf(false) }

    // With reduced motion, a zero-length tween makes depth changes jump instead of spring.
    val depthSpec: FiniteAnimationSpec<Float> =
        if (reducedMotion) tween(0) else spring(dampingRatio = 0.78f, stiffness = 420f)
    // While a card moves between slots, this value is fractional, for example going from 1 to 0
    // when the card ahead leaves; the graphics layer reads it for offset, scale and fade.
    val depthAnim by animateFloatAsState(depth.toFloat(), depthSpec, label = "noticeDepth")

    // With reduced motion, appear already starts at 1, so nothing animates here.
    LaunchedEffect(Unit) {
        if (!reducedMotion) appear.animateTo(1f, spring(stiffness = 380f, dampingRatio = 0.72f))
    }

    // 定时消失：到时置 leaving；退出动画结束时移出数据源。
    // 以 serial、深度和按住状态为 key：非最前或按住时不计时。
    LaunchedEffect(notice.serial, depth, holding) {
        // A card that is behind another, or is being held, does not count down; becoming front or
        // being released restarts the effect, which waits the full durationMs again.
        if (depth != 0 || holding) return@LaunchedEffect
        delay(notice.durationMs)
        notice.leaving = true
    }
    // The notice object is also a key, so a replacement under the same key restarts this check
    // with the new object's flag.
    LaunchedEffect(notice, notice.leaving) {
        if (!notice.leaving) return@LaunchedEffect
        // The card slides back up over 220 ms before the list changes, so it is off screen first;
        // with reduced motion, removal is immediate.
        if (!reducedMotion) appear.animateTo(0f, tween(220))
        Notices.remove(notice)
    }

    // 动画值只在 graphicsLayer 中读取，不触发重组。入场起点 t = -(h + 边距)。
    val marginPx = with(density) { 10.dp.toPx() }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .widthIn(max = 440.dp)
            .onSizeChanged { size ->
                measuredH = size.height
                // Reports the height to the host, which passes the front card's value as peekBase
                // to the others.
                onMeasured(size.height)
            }
            .graphicsLayer {
                // This is 0 when fully shown and 1 when hidden; multiplied by height plus margin,
                // it lifts the card fully above its slot.
                val appearFlip = 1f - appear.value
                // A back card is shifted so its bottom lines up with the front card's bottom, plus
                // 8 dp per depth step. Example: front 200 px, this card 120 px, depth 1 gives a
                // peek of 80 px.
                val peek = if (depthAnim > 0f && peekBase > 0)
                    (peekBase - measuredH) * depthAnim.coerceAtMost(1f) else 0f
                translationY = peek + depthAnim * 8.dp.toPx() + dismiss.value -
                    appearFlip * (measuredH + marginPx)
                // The card shrinks 5% per depth step about its bottom centre, e.g. depth 2 gives
                // 0.90.
                val s = 1f - depthAnim * 0.05f
                scaleX = s
                scaleY = s
                // Entry progress times a 22% fade per depth step (depth 2 gives 0.56); both
                // factors are clamped because the springs can overshoot.
                alpha = appear.value.coerceIn(0f, 1f) * (1f - depthAnim * 0.22f).coerceIn(0f, 1f)
                transformOrigin = TransformOrigin(0.5f, 1f)
            }
            .pointerInput(notice.key, depth) {
                // Only the front card gets the drag detector; depth is a pointerInput key, so the
                // detector is installed when a card moves to the front.
                if (depth != 0) return@pointerInput
                // The offset is tracked locally because dismiss is updated through launched snaps
                // and can trail the finger.
                var dragOffset = 0f
                detectVerticalDragGestures(
                    onDragStart = {
                        holding = true
                        dragOffset = dismiss.value
                    },
                    onDragEnd = {
                        holding = false
                        val shouldDismiss = dragOffset < -measuredH * 0.3f
                        scope.launch {
                            // Dismisses only when dragged up past 30% of card height, e.g. beyond
                            // -60 px for a 200 px card; the card flies to twice its height plus
                            // margin, then leaving starts the normal exit.
                            if (shouldDismiss) {
                                dismiss.animateTo(
                                    -(measuredH * 2f + marginPx),
                                    tween(220),
                                )
                                latest.leaving = true
                            } else {
                                // Otherwise the card springs back; holding has already been
                                // cleared, so the countdown restarts.
                                dismiss.animateTo(0f, spring(stiffness = 650f, dampingRatio = 0.82f))
                            }
                        }
                    },
                    onDragCancel = {
                        holding = false
                        scope.launch { dismiss.animateTo(0f, spring(stiffness = 650f, dampingRatio = 0.82f)) }
                    },
                    onVerticalDrag = { change, drag ->
                        change.consume()
                        val current = dragOffset
                        // 向下拖动有阻尼
                        val step = if (current + drag > 0f) drag * 0.25f else drag
                        val next = current + step
                        dragOffset = next
                        scope.launch {
                            // snapTo suspends, so each step is launched in scope. Example:
                            // dragging 40 px down from rest moves the card 10 px.
                            dismiss.snapTo(next)
                        }
                    },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Cards with a hero get a larger corner radius and more vertical padding.
        val shape = RoundedCornerShape(if (notice.hero != null) 24.dp else 22.dp)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .softShadow(
                    18.dp,
                    6.dp,
                    Color.Black.copy(alpha = if (kc.isDark) 0.40f else 0.14f),
                    22.dp,
                )
                .clip(shape)
                .background(kc.raised)
                .then(
                    if (notice.onClick != null && depth == 0)
                        Modifier.clickable {
                            // Flags leaving before running the callback, so the exit animation
                            // plays whatever the callback does.
                            notice.leaving = true
                            notice.onClick.invoke()
                        }
                    else Modifier,
                )
                .padding(horizontal = 14.dp, vertical = if (notice.hero != null) 14.dp else 10.dp),
        ) {
            notice.hero?.let {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { it() }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A custom leading slot takes precedence; the tone colour is only used for the
                // icon badge.
                if (notice.leading != null) {
                    Box(Modifier.padding(end = 10.dp), contentAlignment = Alignment.TopStart) {
                        notice.leading.invoke()
                    }
                } else if (notice.icon != null) {
                    val tone = toneColor(notice.tone)
                    Box(
                        modifier = Modifier
                            .padding(end = 10.dp)
                            .size(32.dp)
                            .background(tone.copy(alpha = 0.14f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        KcIcon(notice.icon, tint = tone, size = 18.dp)
                    }
                }
                // The weighted column takes the remaining width, keeping the close button at the
                // row's end.
                Column(Modifier.weight(1f)) {
                    Text(
                        notice.title,
                        color = kc.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.W700,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (notice.subtitle != null) {
                        Text(
                            notice.subtitle,
                            color = kc.muted,
                            style = KcTheme.type.caption,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // The close button reuses the leaving path, so the same exit animation and removal
                // run as for the timer.
                if (notice.hero != null) {
                    // 快照型通知可由用户一键关闭
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .clickable { notice.leaving = true },
                        contentAlignment = Alignment.Center,
                    ) {
                        KcIcon(KcIcons.close, tint = kc.subtle, size = 14.dp, contentDescription = "关闭提示")
                    }
                }
            }
            if (notice.actions.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The first action is styled as primary, and a disabled primary is drawn at
                    // half alpha; actions respond only on the front card.
                    notice.actions.forEachIndexed { index, action ->
                        val primary = index == 0
                        Text(
                            text = action.label,
                            color = if (primary) kc.onFill else kc.text,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.W600,
                            modifier = Modifier
                                .clip(RoundedCornerShape(14.dp))
                                .background(
                                    if (primary) kc.fill.copy(alpha = if (action.enabled) 1f else 0.5f)
                                    else kc.panelMuted,
                                )
                                .clickable(enabled = action.enabled && depth == 0) {
                                    // Actions do not set leaving; the notice stays until its
                                    // timer, a swipe or a dismiss call.
                                    action.onClick.invoke()
                                }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Maps the tone to a theme colour for the icon badge background and tint.
 */
@Composable
private fun toneColor(tone: NoticeTone): Color = when (tone) {
    NoticeTone.Info -> KcTheme.colors.accent
    NoticeTone.Success -> KcTheme.colors.ok
    NoticeTone.Warning -> KcTheme.colors.warn
}
