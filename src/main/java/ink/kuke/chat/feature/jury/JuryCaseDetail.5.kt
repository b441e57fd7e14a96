package ink.kuke.chat.feature.jury

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These readers read state.value, so a read made during composition is recorded and the reader
 * recomposes when the value changes.
 */
private fun opinionsOf(state: MutableState<List<Opinion>>): List<Opinion> = state.value

private fun flagOf(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun reasonTextOf(state: MutableState<String>): String = state.value

internal fun draftTextOf(state: MutableState<String>): String = state.value

internal fun chosenOpinionOf(state: MutableState<Opinion?>): Opinion? = state.value

private fun selectedOpinionOf(state: MutableState<Opinion?>): Opinion? = state.value

/**
 * MutableIntState exposes intValue so the count is read as a primitive Int without boxing.
 */
internal fun countOf(state: MutableIntState): Int = state.intValue

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onOpinionSelected(
    scope: CoroutineScope,
    ctx: JuryCtx,
    signalRev: MutableIntState,
    selectedOpinion: MutableState<Opinion?>,
    it: Opinion,
) {
    // launch returns at once and the job runs in the caller's scope, so cancelling that scope
    // cancels the selection work too.
    scope.launch { selectOpinionJob(ctx, it, signalRev, selectedOpinion) }
}

private fun onOpinionSelectedWithCallback(
    scope: CoroutineScope,
    ctx: JuryCtx,
    onVoted: () -> Unit,
    signalRev: MutableIntState,
    selectedOpinion: MutableState<Opinion?>,
    it: Opinion,
) {
    scope.launch { selectOpinionWithCallbackJob(ctx, it, onVoted, signalRev, selectedOpinion) }
}

private fun chooseOpinion(opinion: Opinion, state: MutableState<Opinion?>, it: Opinion) {
    setChosenOpinion(state, opinion)
}

private fun onVoteSelected(scope: CoroutineScope, ctx: JuryCtx, signalRev: MutableIntState, it: Opinion) {
    scope.launch { voteJob(ctx, it, signalRev) }
}

private fun onVoteSelectedWithCallback(
    scope: CoroutineScope,
    ctx: JuryCtx,
    onVoted: () -> Unit,
    signalRev: MutableIntState,
    it: Opinion,
) {
    scope.launch { voteWithCallbackJob(ctx, it, onVoted, signalRev) }
}

private fun confirmSelection(
    scope: CoroutineScope,
    confirming: MutableState<Boolean>,
    ctx: JuryCtx,
    opinionId: Long,
    deviceTick: MutableState<Long>,
    draftText: MutableState<String>,
    view: View,
    onComplete: () -> Unit,
    signalRev: MutableIntState,
    selectedOpinion: MutableState<Opinion?>,
) {
    // The busy flag is raised synchronously, before the job is launched, so it is already true
    // when this call returns. The same state is handed to confirmJob.
    setBusy(confirming, true)
    scope.launch {
        confirmJob(ctx, opinionId, deviceTick, draftText, view, onComplete, signalRev, selectedOpinion, confirming)
    }
}

private fun rejectOpinion(
    scope: CoroutineScope,
    selectedOpinion: MutableState<Opinion?>,
    ctx: JuryCtx,
    opinion: Opinion,
    opinions: MutableState<List<Opinion>>,
    signalRev: MutableIntState,
    reason: String,
) {
    // Runs synchronously, before the rejection job is launched, so the selection is updated ahead
    // of any work that job does.
    clearSelectedOpinion(selectedOpinion, null)
    scope.launch { rejectOpinionJob(ctx, opinion, reason, opinions, signalRev) }
}
