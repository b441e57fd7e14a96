/*
 * Handles long-press drag reordering of the sticker grid. The gesture class hit-tests the press
 * against the grid's visible item layout and records the dragged key, the origin of its cell and a
 * zero delta. As the finger moves, checkSwap moves the sticker in order each time its card's
 * center enters another sticker cell, then rebases the origin on the new slot. endDrag clears the
 * drag and animates the released card back from its last delta. It saves the order through
 * FavoriteStickers.reorder only when the order differs from cached, and restores cached if the
 * save fails.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.ui.components.Haptics
import kotlinx.coroutines.CoroutineScope
import androidx.compose.animation.core.tween
import ink.kuke.chat.core.net.userMessage
import kotlinx.coroutines.launch

/**
 * 长按某张贴图开始拖拽。
 *
 * 命中判定用 `visibleItemsInfo` 自己算 layout 坐标：
 *  - 只认 Long key 的贴图 cell（其他 key 的 cell 被 `is Long` 过滤排除）；
 *  - 记原点 + 初始位移 0；触感；
 *  - selecting/busy 时不进拖拽。
 */
internal class StickerManagerDragGesture(
    private val selecting: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val grid: LazyGridState,
    private val view: View,
    private val dragKey: MutableState<Long?>,
    private val dragOrigin: MutableState<Offset>,
    private val dragDelta: MutableState<Offset>,
    private val scope: CoroutineScope,
    private val order: SnapshotStateList<FavoriteSticker>,
    private val cached: List<FavoriteSticker>,
    private val settleKey: MutableState<Long?>,
    private val settle: Animatable<Offset, AnimationVector2D>,
    private val graph: AppGraph,
    private val context: Context,
) {
    suspend operator fun invoke(pointerScope: PointerInputScope) {
        // This check runs once when invoke starts, not once per gesture. The detector below keeps
        // handling gestures until this coroutine is cancelled and started again.
        if (selecting.value || busy.value) return
        pointerScope.detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                // 命中判定：从 `visibleItemsInfo` 算；跳过非 Long key 的 cell，只挑贴图 cell。`it.offset`/`it.size` 是 IntOffset/IntSize。
                val hit = grid.layoutInfo.visibleItemsInfo.firstOrNull { info ->
                    if (info.key !is Long) return@firstOrNull false
                    // Hit ranges are half-open, so a point on a shared edge belongs to one cell
                    // only. For example, a cell at x=100 with width 80 covers 100 ≤ x < 180.
                    val ox = info.offset.x; val oy = info.offset.y
                    val w  = info.size.width; val h  = info.size.height
                    offset.x >= ox && offset.x < ox + w && offset.y >= oy && offset.y < oy + h
                } ?: return@detectDragGesturesAfterLongPress
                val key = hit.key as Long
                dragKey.value = key
                dragOrigin.value = Offset(hit.offset.x.toFloat(), hit.offset.y.toFloat())
                dragDelta.value = Offset.Zero
                Haptics.tick(view)
            },
            onDragEnd = { endDrag(scope, order, cached, dragKey, grid, dragOrigin, dragDelta, settleKey, settle, graph, busy, context) },
            onDragCancel = { endDrag(scope, order, cached, dragKey, grid, dragOrigin, dragDelta, settleKey, settle, graph, busy, context) },
            onDrag = { change, amount ->
                // 只在真正拖动时消费事件、推进位移并检测互换。
                if (dragKey.value != null) {
                    // Consuming the change stops other handlers that respect consumption, such as
                    // scrolling, from also acting on this movement.
                    change.consume()
                    // amount is only the movement since the last event, so it is added up to get
                    // the total offset from the cell origin.
                    dragDelta.value = dragDelta.value + amount
                    checkSwap(order, grid, view, dragKey, dragOrigin, dragDelta)
                }
            },
        )
    }
}

/**
 * 拖拽结束或取消：收起拖拽态，松手的那张从所在位置缓回格子。顺序和进来时不同才写回服务器；
 * 写失败时退回原来的顺序并提示。
 */
internal fun endDrag(
    scope: CoroutineScope,
    order: SnapshotStateList<FavoriteSticker>,
    cached: List<FavoriteSticker>,
    dragKey: MutableState<Long?>,
    grid: LazyGridState,
    dragOrigin: MutableState<Offset>,
    dragDelta: MutableState<Offset>,
    settleKey: MutableState<Long?>,
    settle: Animatable<Offset, AnimationVector2D>,
    graph: AppGraph,
    busy: MutableState<Boolean>,
    context: Context,
) {
    // A long press that hit no sticker started no drag, so there is nothing to settle.
    val key = dragKey.value ?: return
    // The delta is read before it is reset, so the settle animation starts exactly where the card
    // was released.
    val from = dragDelta.value
    dragKey.value = null
    dragDelta.value = Offset.Zero
    // settleKey marks the sticker that is settling. StickerManagerSelectAction ignores taps on it
    // until the mark is cleared.
    settleKey.value = key
    scope.launch {
        settle.snapTo(from)
        settle.animateTo(Offset.Zero, tween(140))
        // A later drop may already settle another sticker; only this one's mark is cleared.
        if (settleKey.value == key) settleKey.value = null
    }
    // List equality compares element by element. A drag that puts the card back in its first slot,
    // for example A,B → B,A → A,B, writes nothing.
    val ids = order.map { it.assetId }
    if (ids == cached.map { it.assetId }) return
    // busy is set before the write starts, so a gesture that starts in the meantime returns at
    // once.
    busy.value = true
    scope.launch {
        // On failure, order is replaced with cached and the error's message is shown. busy is
        // cleared after runCatching either way.
        runCatching { FavoriteStickers.reorder(graph, ids) }.onFailure {
            order.clear()
            order.addAll(cached)
            toast(context, it.userMessage())
        }
        busy.value = false
    }
}

/**
 * 拖动中：被拖那张的中心落进另一张贴图的格子就换位。换位后以新格为原点折算位移，卡片不会跳。
 */
internal fun checkSwap(
    order: SnapshotStateList<FavoriteSticker>,
    grid: LazyGridState,
    view: View,
    dragKey: MutableState<Long?>,
    dragOrigin: MutableState<Offset>,
    dragDelta: MutableState<Offset>,
) {
    val key = dragKey.value ?: return
    val cells = grid.layoutInfo.visibleItemsInfo
    val me = cells.firstOrNull { it.key == key } ?: return
    // Center is the cell origin plus the drag delta plus half the cell size. For example, origin
    // (0,0), delta (70,10) and an 80×80 cell give (110,50), which lies in the neighbour cell
    // spanning x 80..160.
    val center = dragOrigin.value + dragDelta.value + Offset(me.size.width / 2f, me.size.height / 2f)
    // Only sticker cells (Long keys) other than the dragged one are swap targets.
    val hover = cells.firstOrNull { h ->
        h.key is Long && h.key != key &&
            center.x >= h.offset.x && center.x < h.offset.x + h.size.width &&
            center.y >= h.offset.y && center.y < h.offset.y + h.size.height
    } ?: return
    val i = order.indexOfFirst { it.assetId == key }
    val j = order.indexOfFirst { it.assetId == hover.key }
    // If either sticker is missing from order, nothing is swapped.
    if (i < 0 || j < 0) return
    // The sticker is moved rather than swapped. For order [A,B,C], dragging A onto C gives
    // remove(0) → [B,C], then add(2) → [B,C,A].
    order.add(j, order.removeAt(i))
    val slot = Offset(hover.offset.x.toFloat(), hover.offset.y.toFloat())
    // The new delta is computed from the old origin before the origin is replaced. This keeps the
    // card's position the same. For example, origin (0,0), delta (90,5) and slot (80,0) give delta
    // (10,5); the position is still (90,5).
    dragDelta.value = dragOrigin.value + dragDelta.value - slot
    dragOrigin.value = slot
    Haptics.tick(view)
}
