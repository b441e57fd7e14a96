package ink.kuke.chat.feature.jury

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

/**
 * Posts the draft as a top-level opinion on case [id] through [postOpinion]. A blank draft or a
 * post already in flight does nothing; after a success [loading] shows while the list reloads.
 */
private fun submitOpinion(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    ctx: JuryCtx,
    id: Long,
    draft: MutableState<String>,
    submitting: MutableState<Boolean>,
    view: View,
    onDone: () -> Unit,
    tick: MutableIntState,
    error: MutableState<String>,
) {
    if (submitting.value || draft.value.isBlank()) return
    submitting.value = true
    scope.launch {
        postOpinion(ctx, id, draft, mutableStateOf(null), view, { loading.value = true; onDone() }, tick, error, submitting)
    }
}
