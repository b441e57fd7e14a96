/*
 * Animates the row offset back to 0 and returns only once the animation completes or is cancelled.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * 将 `SwipeConversationRow` 的偏移动画回 0。
 */
internal suspend fun settleOffsetAfterOpen(offset: Animatable<Float, AnimationVector1D>) {
    offset.animateTo(0f)
}
