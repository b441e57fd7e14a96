/*
 * Adapts the like toggle to an (Opinion) -> Unit callback: each invocation launches a coroutine in
 * the given scope that runs OpinionLikeToggle and then calls onDone.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class OpinionLikeAction(
    private val scope: CoroutineScope,
    private val ctx: JuryCtx,
    private val onDone: () -> Unit,
    private val tick: MutableIntState,
    private val error: MutableState<String>,
) : (Opinion) -> Unit {
    override fun invoke(opinion: Opinion) = onOpinionLike(scope, ctx, onDone, tick, error, opinion)
}

/** Toggles my like on [opinion] through [OpinionLikeToggle], then calls [onDone]. */
private fun onOpinionLike(
    scope: CoroutineScope,
    ctx: JuryCtx,
    onDone: () -> Unit,
    tick: MutableIntState,
    error: MutableState<String>,
    opinion: Opinion,
) {
    // onDone runs after the toggle finishes whether the request succeeded or failed, because the
    // toggle reports failures through error instead of throwing.
    scope.launch {
        OpinionLikeToggle(ctx, opinion, tick, error).run()
        onDone()
    }
}
