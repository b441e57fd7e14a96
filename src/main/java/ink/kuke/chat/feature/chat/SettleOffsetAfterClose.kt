/*
 * Suspends the caller until the offset has animated back to 0 with the default animation spec.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun settleOffsetAfterClose(offset: Animatable<Float, AnimationVector1D>) {
    offset.animateTo(0f)
}
