/*
 * Drives one Compose-observable Float by coroutine so readers recompose every frame; snap and
 * animate share the single job slot, so whichever call ran last owns the value.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A cancellable, single-slot Float animation. A new `animate` cancels any in-flight
 * one and starts from the CURRENT value. */
class AnimFloat(initial: Float) {
    var value by mutableFloatStateOf(initial); private set
    private var job: Job? = null

    fun snap(v: Float) {
        job?.cancel(); job = null; value = v
    }

    fun animate(
        scope: CoroutineScope,
        target: Float,
        spec: AnimationSpec<Float>,
        onEnd: (() -> Unit)? = null,
    ) {
        job?.cancel()
        val start = value
        job = scope.launch {
            animate(initialValue = start, targetValue = target, animationSpec = spec) { v, _ ->
                value = v
            }
            // Not reached when the job is cancelled mid-animation, because the suspending animate
            // throws on cancellation, so onEnd runs only after a full run.
            onEnd?.invoke()
        }
    }
}
