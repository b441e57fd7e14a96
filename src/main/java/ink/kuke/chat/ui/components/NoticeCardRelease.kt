/*
 * Ends a drag on a notice card by animating the shared drag offset either back to rest or off
 * screen.
 */
package ink.kuke.chat.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

// 松手后:未达关闭条件则弹回原位;否则向上滑出卡片高度加抬升距离后移除该通知
internal suspend fun noticeCardRelease(
    dismiss: Boolean,
    drag: Animatable<Float, AnimationVector1D>,
    lift: Float,
    latest: State<Notice>,
    cardHeight: MutableIntState
) {
    if (!dismiss) {
        drag.animateTo(0f, spring(dampingRatio = 0.6f, stiffness = 600f))
    } else {
        // A height of 100 and a lift of 20 give a target of -144, which overshoots the card's own
        // extent.
        drag.animateTo(-(cardHeight.intValue + lift) * 1.2f, tween(160))
        // This runs only after the slide completes, so a cancelled slide leaves the notice in the
        // list.
        Notices.remove(latest.value)
    }
}
