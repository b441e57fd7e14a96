/*
 * Resets the offset to 0 after a release; animateTo uses its default spec because none is passed.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * 将 `SwipeConversationRow` 的偏移动画回 0。
 */
internal suspend fun settleOffsetAfterRelease(offset: Animatable<Float, AnimationVector1D>) {
    offset.animateTo(0f)
}
