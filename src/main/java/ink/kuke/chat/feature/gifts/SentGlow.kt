/*
 * Acts as a suspend function over a CoroutineScope that drives the supplied Animatable to 1f from
 * whatever value it holds.
 */
package ink.kuke.chat.feature.gifts

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

/** Fades the sent glow in over 900 ms. */
class SentGlow(
    private val glow: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the glow reaches 1f or is interrupted.
        glow.animateTo(targetValue = 1f, animationSpec = tween(900))
    }
}
