package ink.kuke.chat.feature.settings

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * 单指拖动排序:开始、结束、取消与拖动分别交给 startDrag、endDrag 与 onDrag。
 *
 * @param id 被拖项 id
 * @param view 交给 startDrag 与 onDrag 的视图
 * @param onDraggingChange 当前被拖项 id 的状态
 * @param onDragOffsetChange 被拖项的拖动位移
 * @param orderStore 结束拖动时交给 endDrag
 * @param scope 交给 endDrag 的协程作用域
 * @param snappedDragOffset 交给 endDrag 的归位动画
 * @param itemPitch 一格的位移像素,与 [navPrefsSnap] 共用同一把尺
 * @param currentItems 当前顺序列表
 */
internal suspend fun PointerInputScope.navPrefsDrag(
    id: String,
    view: View,
    onDraggingChange: MutableState<String?>,
    onDragOffsetChange: MutableFloatState,
    orderStore: NavPrefsStore,
    scope: CoroutineScope,
    snappedDragOffset: Animatable<Float, AnimationVector1D>,
    itemPitch: Float,
    currentItems: SnapshotStateList<String>,
) = detectDragGestures(
    onDragStart = {
        startDrag(view, onDraggingChange, onDragOffsetChange, id)
    },
    onDragEnd = { endDrag(orderStore, currentItems, scope, onDraggingChange, onDragOffsetChange, snappedDragOffset) },
    onDragCancel = { endDrag(orderStore, currentItems, scope, onDraggingChange, onDragOffsetChange, snappedDragOffset) },
) { change, dragAmount ->
    change.consume()
    // Unlike the long-press variant, the drag begins as soon as the pointer passes touch slop. The
    // change is consumed so that other handlers that check consumption ignore it. Only the
    // vertical component is passed on. End and cancel share endDrag, so a cancelled drag settles
    // the same way.
    onDrag(currentItems, itemPitch, view, onDraggingChange, onDragOffsetChange, dragAmount.y)
}
