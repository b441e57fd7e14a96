/*
 * Brings the offset back to 0 after a swipe, suspending the calling coroutine until it settles.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * 处理 `SwipeConversationRow` 内部的 settle 滑动效果。
 */
internal suspend fun settleOffsetAfterSwipe(offset: Animatable<Float, AnimationVector1D>) {
    offset.animateTo(0f)
}
