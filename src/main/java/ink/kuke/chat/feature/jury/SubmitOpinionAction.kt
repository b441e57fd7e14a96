package ink.kuke.chat.feature.jury

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Packs every argument into one object so submitOpinion can be passed wherever a plain () -> Unit
 * callback is expected.
 */
private class SubmitOpinionAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val ctx: JuryCtx,
    private val id: Long,
    private val draft: MutableState<String>,
    private val submitting: MutableState<Boolean>,
    private val view: View,
    private val onDone: () -> Unit,
    private val tick: MutableIntState,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() = submitOpinion(scope, loading, ctx, id, draft, submitting, view, onDone, tick, error)
}
