/*
 * Suspends while the offset animates to 0, leaving the row in its closed position.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun settleOffsetAfterReset(offset: Animatable<Float, AnimationVector1D>) {
    offset.animateTo(0f)
}
