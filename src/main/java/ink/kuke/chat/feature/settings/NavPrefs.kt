/*
 * Reorders navigation entries by dragging rows on a settings page and saves the result to
 * NavPrefsStore. NavPrefsPage mirrors the stored order into a local snapshot list. The dragged key
 * and its accumulated offset live in two MutableStates that are passed to every drag helper. Calls
 * run startDrag, then onDrag for each movement, then endDrag, which saves the list, animates the
 * row back into its slot and only then clears the dragged key. graphicsLayerBlock turns the shared
 * offset and animation values into each row's translation, scale and shadow.
 */
package ink.kuke.chat.feature.settings

import android.content.Context
import android.view.View
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

/**
 * A top-level preferencesDataStore delegate, so all callers of this property on a Context share
 * the single store named "nav_prefs".
 */
internal val Context.navPrefsData by preferencesDataStore(name = "nav_prefs")

/** 每行的行距，拖动时按它换算与相邻项的交换 */
internal val RowPitch = 61.dp

/**
 * 底栏导航排序设置页：聊天和空间固定在底栏，其余项可拖动排序，
 * 前两项作为底栏中间的按钮，其余显示在空间页的功能宫格里。
 */
@Composable
fun NavPrefsPage() {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val context = LocalContext.current
    val view = LocalView.current
    val density = LocalDensity.current
    val store = remember { NavPrefsStore.shared(context) }
    val order by store.order.collectAsStateWithLifecycle()
    // Converted to pixels once per composition, because drag deltas arrive in pixels.
    val rowPitchPx = with(density) { RowPitch.toPx() }

    val list = remember { mutableStateListOf<String>() }
    val draggingState = remember { mutableStateOf<String?>(null) }
    val dragging by draggingState
    val dragOffsetState = remember { mutableFloatStateOf(0f) }

    LaunchedEffect(order, dragging) {
        // Resyncs from the store only while nothing is dragged, so a store emission in the middle
        // of a drag can't undo local swaps. Keying on dragging makes the comparison run again once
        // a drag ends.
        if (dragging == null && list.toList() != order) {
            list.clear()
            list.addAll(order)
        }
    }

    val scope = rememberCoroutineScope()
    // Settle animation value that endDrag starts from the release offset and springs back to 0.
    val alive = remember { Animatable(0f) }

    // Scrolling is disabled during a drag so that the column doesn't consume the same vertical
    // movement.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState(), enabled = dragging == null)
            .navigationBarsPadding()
            .padding(bottom = 24.dp),
    ) {
        Text(
            "聊天和空间固定在底栏。按住右侧的把手拖动排序：前两项是底栏中间的两个按钮，其余功能显示在空间页的功能宫格里。",
            Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
            color = colors.muted, style = type.caption,
        )
        GroupCard {
            NavPrefsGroupContent(list, draggingState, dragOffsetState, alive, store, colors, type, rowPitchPx, view, scope)
        }
        Box(Modifier.padding(16.dp)) {
            SecondaryButton("恢复默认顺序", onClick = { store.reset() }, modifier = Modifier.fillMaxWidth())
        }
    }
}

// ── 拖拽逻辑 ──

internal fun startDrag(view: View, dragging: MutableState<String?>, dragOffset: MutableFloatState, key: String) {
    // The offset restarts at 0 so the row begins exactly at its slot.
    dragging.value = key
    dragOffset.floatValue = 0f
    Haptics.tick(view)
}

/** 累计拖动位移 → 按行距换算邻接交换 → 每次交换都带个微震 */
internal fun onDrag(
    list: SnapshotStateList<String>,
    rowPitchPx: Float,
    view: View,
    dragging: MutableState<String?>,
    dragOffset: MutableFloatState,
    delta: Float,
) {
    // Deltas that arrive when no drag is active are ignored.
    val key = dragging.value ?: return
    dragOffset.floatValue += delta
    // With a 122 px pitch and an offset of 200, the first loop swaps down (200 to 78), swaps again
    // (78 to -44), then stops. The row then sits 44 px above its new slot. At either end of the
    // list the loops stop, so the offset can keep growing.
    var i = list.indexOf(key)
    // 偏移累积超出半个行距时与相邻项交换
    while (dragOffset.floatValue > rowPitchPx / 2f && i < list.lastIndex) {
        // Removing at i and inserting at i+1 moves the dragged key one place down. i follows it so
        // that further swaps start from its new index.
        list.add(i + 1, list.removeAt(i)); i += 1
        dragOffset.floatValue -= rowPitchPx
        Haptics.tick(view)
    }
    while (dragOffset.floatValue < -rowPitchPx / 2f && i > 0) {
        list.add(i - 1, list.removeAt(i)); i -= 1
        dragOffset.floatValue += rowPitchPx
        Haptics.tick(view)
    }
}

/**
 * Saves the final order before the settle animation starts, so the store already matches when the
 * dragged key is cleared and the page's resync sees no difference.
 */
internal fun endDrag(
    store: NavPrefsStore,
    list: SnapshotStateList<String>,
    scope: CoroutineScope,
    dragging: MutableState<String?>,
    dragOffset: MutableFloatState,
    alive: Animatable<Float, AnimationVector1D>,
) {
    if (dragging.value == null) return
    store.set(list.toList())
    // 当前偏离量作为 snap 起点，然后弹簧回弹到 0 —— 卡片"落回列表"
    val startOffset = dragOffset.floatValue
    scope.launch {
        alive.snapTo(startOffset)
        dragOffset.floatValue = 0f
        alive.animateTo(0f, spring(dampingRatio = 0.8f, stiffness = 600f))
        // Cleared only after the spring finishes, so the row keeps its active layer during the
        // settle.
        dragging.value = null
    }
}

/** 整行长按后拖动。 */
internal suspend fun PointerInputScope.navRowPointerInput(
    id: String,
    view: View,
    dragging: MutableState<String?>,
    dragOffset: MutableFloatState,
    store: NavPrefsStore,
    items: SnapshotStateList<String>,
    scope: CoroutineScope,
    settleOffset: Animatable<Float, AnimationVector1D>,
    rowPitchPx: Float,
) = navPrefsLongPressDrag(id, view, dragging, dragOffset, store, scope, settleOffset, rowPitchPx, items)

/** 把手上按下即可拖动。 */
internal suspend fun PointerInputScope.navRowHandleInput(
    id: String,
    view: View,
    dragging: MutableState<String?>,
    dragOffset: MutableFloatState,
    store: NavPrefsStore,
    items: SnapshotStateList<String>,
    scope: CoroutineScope,
    settleOffset: Animatable<Float, AnimationVector1D>,
    rowPitchPx: Float,
) = navPrefsDrag(id, view, dragging, dragOffset, store, scope, settleOffset, rowPitchPx, items)

/** 被拖行的图层：位移、放大、阴影与圆角；其余行只跟随各自的归位位移。 */
internal fun graphicsLayerBlock(
    active: Boolean,
    shift: Animatable<Float, AnimationVector1D>,
    scale: Animatable<Float, AnimationVector1D>,
    shape: RoundedCornerShape,
    offsetState: MutableFloatState,
    elevation: State<Float>,
    layerScope: GraphicsLayerScope,
) {
    // Only the active row adds the live drag offset. Every row adds the shift value.
    layerScope.translationY = if (active) offsetState.floatValue + shift.value else shift.value
    layerScope.scaleX = scale.value
    layerScope.scaleY = scale.value
    layerScope.shadowElevation = elevation.value
    layerScope.shape = shape
    // The shape then only outlines the shadow, and the scaled row isn't clipped to it.
    layerScope.clip = false
}
