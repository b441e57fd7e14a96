/*
 * Moves the offset straight to next with no animation; snapTo also cancels any animation already
 * running on it.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * 处理 `SwipeConversationRow` 内部的 snap 滑动效果。
 */
internal suspend fun snapOffsetTo(offset: Animatable<Float, AnimationVector1D>, next: Float) {
    offset.snapTo(next)
}
