/*
 * Decides where a released swipe row settles. A deletable row dragged left past 60% of rowWidth
 * springs back to 0, reports closed, then calls onDelete. Otherwise it opens to -actionsPx or
 * springs closed. Callbacks run only after the animation finishes.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

internal suspend fun releaseSwipe(
    deletable: Boolean,
    offset: Animatable<Float, AnimationVector1D>,
    onOpenedChange: (Boolean) -> Unit,
    onDelete: () -> Unit,
    actionsPx: Float,
    rowWidth: MutableState<Float>,
) {
    // 可删除的会话左滑超过行宽 60% 时直接删除。
    val shouldDelete = deletable && -offset.value > rowWidth.value * 0.6f
    if (shouldDelete) {
        offset.animateTo(0f, spring(dampingRatio = 0.8f, stiffness = 500f))
        onOpenedChange(false)
        onDelete()
        return
    }

    // For example, with actionsPx 200 an offset of -100 passes the threshold of 90 and opens,
    // while -80 closes.
    if (-offset.value > actionsPx * 0.45f) {
        offset.animateTo(-actionsPx, spring(dampingRatio = 0.75f, stiffness = 600f))
        onOpenedChange(true)
    } else {
        offset.animateTo(0f, spring(dampingRatio = 0.8f, stiffness = 500f))
        onOpenedChange(false)
    }
}
