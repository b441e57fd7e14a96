/*
 * Draws the sticker manager panel: a loading or error placeholder until `cached` is non-null, then
 * a hint line, a four-column sticker grid led by an add tile, and, in selection mode, a bottom bar
 * for batch actions. All state is hoisted into parameters, so the caller owns the lists, drag and
 * settle state, selection flags and the `write` callback. A long-press drag moves the held sticker
 * inside `order` each time its centre crosses another sticker, with `settle` animating the shift.
 * When the gesture ends or is cancelled, the new `order` is persisted through `write` and
 * `FavoriteStickers.reorder`. Grid cells are drawn from `list`, while drag reordering edits
 * `order`.
 */
package ink.kuke.chat.feature.chat

import coil.compose.AsyncImage
import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toOffset
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.ui.components.KcButton
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 表情管理弹层内容：表情墙 + 长按拖动重排 + 多选移到最前/批量删除。
 * [write] 在后台执行写操作并在成功后提示、回调；[exitSelecting] 退出多选。
 */
@Composable
internal fun StickerManagerContent(
    cached: List<FavoriteSticker>?, failed: MutableState<Boolean>, reloads: MutableState<Int>,
    type: KcType, colors: KcColors, order: SnapshotStateList<FavoriteSticker>, grid: LazyGridState, view: View,
    scope: CoroutineScope, settle: Animatable<Offset, AnimationVector2D>, context: Context, graph: AppGraph,
    pick: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>, list: SnapshotStateList<FavoriteSticker>,
    adding: MutableState<String?>, selecting: MutableState<Boolean>, busy: MutableState<Boolean>,
    dragKey: MutableState<Long?>, dragOrigin: MutableState<Offset?>, dragDelta: MutableState<Offset?>,
    settleKey: MutableState<Long?>, selected: SnapshotStateList<Long>, confirmDelete: MutableState<Boolean>,
    write: (suspend () -> Unit, String?, () -> Unit) -> Unit, exitSelecting: () -> Unit,
) {
    // Three states are checked in order: no data after a failure shows the error, no data
    // otherwise shows loading, and any non-null `cached` shows the wall, which then reads only
    // `list`.
    when {
        // Retry only increments the `reloads` counter; nothing in this function reacts to that
        // value.
        cached == null && failed.value -> StateText(
            "收藏表情没加载出来", Modifier, danger = true,
        ) { reloads.value++ }
        cached == null -> StateText("加载中…", Modifier, danger = false, onRetry = null)
        else -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            // 顶部提示条：有进行中的添加时显示其进度，否则按模式显示操作说明
            Text(
                text = adding.value
                    ?: if (selecting.value) "点表情勾选，可以批量删除或移到最前"
                    else "长按拖动调整顺序，表情面板按这个顺序显示；新添加的排在最前",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 12.dp, bottom = 4.dp),
                color = colors.muted, style = type.caption,
            )
            // 表情墙占满剩余高度并在其中滚动，底部操作条始终露出
            LazyVerticalGrid(
                GridCells.Fixed(4),
                modifier = Modifier.weight(1f).fillMaxWidth()
                    .pointerInput(selecting.value, busy.value, order) {
                        // The pointerInput keys are selecting, busy and order, so the block
                        // restarts whenever one changes, and this return leaves no drag detector
                        // while selecting or while a write is running.
                        if (selecting.value || busy.value) return@pointerInput
                        // The long-press point in grid coordinates; onDrag subtracts it from the
                        // current position, so the delta is the total movement since the press,
                        // not a per-event step.
                        var origin = Offset.Zero
                        // The hit test checks only visible items, and the add tile's String key
                        // fails the `as? Long` cast, so only sticker cells can start a drag.
                        detectDragGesturesAfterLongPress(
                            onDragStart = { el ->
                                scope.launch { grid.scrollBy(0f) } // 中断进行中的滚动，避免与拖动打架
                                val item = grid.layoutInfo.visibleItemsInfo
                                    .firstOrNull { el.x in it.offset.x.toFloat()..(it.offset.x + it.size.width).toFloat() && el.y in it.offset.y.toFloat()..(it.offset.y + it.size.height).toFloat() }
                                origin = el
                                val key = item?.key as? Long
                                if (item != null && key != null) {
                                    // Snapping settle to zero and clearing settleKey stops a
                                    // leftover swap animation from offsetting cells while the new
                                    // drag begins.
                                    scope.launch { settle.snapTo(Offset.Zero) }; settleKey.value = null
                                    // dragOrigin keeps the held cell's top-left at drag start, and
                                    // every later centre and offset calculation adds dragDelta to
                                    // it.
                                    dragOrigin.value = item.offset.toOffset(); dragDelta.value = Offset.Zero
                                    // onDrag returns early while dragKey is null, so a long press
                                    // that hits no sticker moves nothing.
                                    dragKey.value = key
                                    (view as? ViewGroup)?.requestDisallowInterceptTouchEvent(true)
                                }
                            },
                            onDrag = { change, _ ->
                                val k = dragKey.value ?: return@detectDragGesturesAfterLongPress
                                val tl = dragOrigin.value ?: return@detectDragGesturesAfterLongPress
                                change.consume()
                                val d = change.position - origin
                                dragDelta.value = d
                                val ci = grid.layoutInfo.visibleItemsInfo.firstOrNull { it.key == k }
                                val center = Offset(tl.x + d.x + (ci?.size?.width ?: 0) / 2f, tl.y + d.y + (ci?.size?.height ?: 0) / 2f)
                                val hover = grid.layoutInfo.visibleItemsInfo.firstOrNull { h ->
                                    val hoverKey = h.key as? Long
                                    // The centre is dragOrigin + delta + half the cell size; for
                                    // example origin (0,0), delta (130,0) and width 100 give x =
                                    // 180, which falls inside a cell spanning 100..200, and the
                                    // dragged cell itself is excluded.
                                    hoverKey != null && hoverKey != k && center.x in h.offset.x.toFloat()..(h.offset.x + h.size.width).toFloat() && center.y in h.offset.y.toFloat()..(h.offset.y + h.size.height).toFloat()
                                }
                                if (hover != null) {
                                    // Haptics fire once per swap, using GESTURE_THRESHOLD_ACTIVATE
                                    // on API 34 and above and LONG_PRESS below that.
                                    view.performHapticFeedback(
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) HapticFeedbackConstants.GESTURE_THRESHOLD_ACTIVATE
                                        else HapticFeedbackConstants.LONG_PRESS,
                                    )
                                    // Both indices come from `order`, so a hovered cell whose id
                                    // is missing from `order` gives -1 and the swap is skipped.
                                    val i = order.indexOfFirst { it.assetId == k }
                                    val j = order.indexOfFirst { it.assetId == hover.key } // 只在表情之间换位
                                    // Without this guard, removeAt(-1) or add(-1, …) would throw.
                                    if (i >= 0 && j >= 0) {
                                        // The offset runs from the hovered slot's top-left to
                                        // where the dragged cell is drawn now; origin (0,0), delta
                                        // (130,5) and hover at (100,0) give (30,5).
                                        val off = tl + d - hover.offset.toOffset() // 旧槽是空的，把补偿算绝对偏移，拿掉本帧的平移
                                        // Removing then inserting shifts the cells in between;
                                        // moving index 0 to 2 in [A,B,C,D] gives [B,C,A,D].
                                        order.add(j, order.removeAt(i))
                                        // Snap, mark, animate, clear run in sequence inside one
                                        // coroutine, so settleKey names k only while its 180 ms
                                        // animation is running.
                                        scope.launch {
                                            settle.snapTo(off)
                                            settleKey.value = k
                                            settle.animateTo(Offset.Zero, tween(180))
                                            settleKey.value = null
                                        }
                                    }
                                }
                                // 拖到墙顶/底缘时自动滚动
                                val vt = grid.layoutInfo.viewportStartOffset.toFloat()
                                val vb = grid.layoutInfo.viewportEndOffset.toFloat()
                                val edge = 28f
                                val speed = when {
                                    // Inside the top 28 px band the speed is negative; with the
                                    // viewport starting at 0 and centre y = 14, (14 − 28) / 28 =
                                    // −0.5, which scrolls up by 14 px.
                                    center.y < vt + edge -> (center.y - (vt + edge)) / edge
                                    // The bottom band mirrors this, and coerceIn caps the speed at
                                    // ±1, so one drag event scrolls at most 28 px; scrolling
                                    // happens only while the pointer keeps moving.
                                    center.y > vb - edge -> (center.y - (vb - edge)) / edge
                                    else -> 0f
                                }.coerceIn(-1f, 1f)
                                if (speed != 0f) scope.launch { grid.scrollBy(speed * edge) }
                            },
                            onDragEnd = {
                                val my = dragKey.value
                                dragKey.value = null; dragOrigin.value = null; dragDelta.value = null
                                scope.launch { settle.animateTo(Offset.Zero, tween(140)) }
                                if (my != null) write({ FavoriteStickers.reorder(graph, order.map { it.assetId }) }, null) { settleKey.value = my }
                            },
                            onDragCancel = {
                                val my = dragKey.value
                                dragKey.value = null; dragOrigin.value = null; dragDelta.value = null
                                scope.launch { settle.animateTo(Offset.Zero, tween(140)) }
                                if (my != null) write({ FavoriteStickers.reorder(graph, order.map { it.assetId }) }, null) { settleKey.value = my }
                            },
                        )
                    },
                state = grid,
                contentPadding = PaddingValues(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 24.dp),
            ) {
                // 轻点加图（非选择模式维持长驻入口，删到空也有地方加）
                if (!selecting.value) item(key = "add") {
                    // Taps are ignored while `adding` holds a progress message, so only one pick
                    // runs at a time; the picker accepts images only and the caller's launcher
                    // handles the result.
                    Box(
                        Modifier.aspectRatio(1f).padding(5.dp).clip(RoundedCornerShape(9.dp))
                            .border(1.dp, Color.LightGray, RoundedCornerShape(9.dp))
                            .clickable { if (adding.value == null) pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        contentAlignment = Alignment.Center,
                    ) { Text("+\n加图") }
                }
                // Spanning 3 columns fills the row beside the add tile in the four-column grid.
                if (list.isEmpty()) item(span = { GridItemSpan(3) }) {
                    Text("空了——点上面加图", modifier = Modifier.fillMaxWidth().padding(16.dp), color = colors.muted, style = type.caption)
                }
                // Keying by assetId lets animateItem animate moves after reordering and lets
                // layoutInfo keys match dragKey and settleKey.
                items(list.size, key = { list[it].assetId }) { i ->
                    val sticker = list[i]
                    val url = Meta.imageUrl(sticker.url)
                    val k = sticker.assetId
                    // 被拖动的表情略微放大
                    val lift by animateFloatAsState(if (dragKey.value == k) 1.10f else 1f, label = "lift")
                    Box(
                        Modifier.animateItem().aspectRatio(1f).padding(5.dp)
                            .graphicsLayer {
                                scaleX = lift; scaleY = lift
                                // The dragKey branch is checked first, so a cell that is both
                                // dragged and settling shows the drag translation; all other cells
                                // get no translation.
                                when (k) {
                                    // While held, the cell follows the raw finger delta from its
                                    // start position and gets a 10 dp shadow on top of the 1.10
                                    // scale.
                                    dragKey.value -> { translationX = dragDelta.value?.x ?: 0f; translationY = dragDelta.value?.y ?: 0f; shadowElevation = 10.dp.toPx(); spotShadowColor = Color.Black }
                                    settleKey.value -> { translationX = settle.value.x; translationY = settle.value.y }
                                }
                            }
                            .clip(RoundedCornerShape(9.dp))
                            .then(if (selected.contains(k)) Modifier.border(2.dp, Color.Black, RoundedCornerShape(9.dp)) else Modifier)
                            .background(if (selected.contains(k)) Color.Black.copy(alpha = 0.08f) else Color.Transparent)
                            .then(
                                if (selecting.value) Modifier.clickable { if (selected.contains(k)) selected.remove(k) else selected.add(k) }
                                else Modifier,
                            ),
                        contentAlignment = Alignment.Center,
                    ) { AsyncImage(url, null, modifier = Modifier.padding(5.dp).fillMaxSize(), contentScale = ContentScale.Fit) }
                }
            }
            // The divider and action bar appear only in selection mode, below the weighted grid,
            // so they never scroll away.
            if (selecting.value) {
                // 批量操作条贴在弹层底部
                Box(Modifier.fillMaxWidth().height(1.dp).background(colors.border))
                Row(
                    Modifier.fillMaxWidth().background(colors.panel).navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
                ) {
                    // An empty selection disables both actions, and both are also disabled while a
                    // write is busy.
                    val none = selected.isEmpty()
                    KcButton("移到最前", {
                        // Filtering `list` instead of mapping `selected` keeps the moved stickers
                        // in their current wall order, not the order they were tapped.
                        val ids = list.map { it.assetId }.filter(selected::contains)
                        // A success message is shown and selection mode exits only after the move
                        // succeeds, as `write` handles it.
                        write({ FavoriteStickers.moveToFront(graph, ids) }, "已移到最前") { exitSelecting() }
                    }, Modifier.weight(1f), enabled = !none && !busy.value, false)
                    // This button only raises the confirmDelete flag, and its label shows the
                    // selected count, e.g. "删除(3)".
                    KcButton(if (none) "删除" else "删除(${selected.size})", { confirmDelete.value = true }, Modifier.weight(1f), enabled = !none && !busy.value, danger = true)
                }
            }
        }
    }
}
