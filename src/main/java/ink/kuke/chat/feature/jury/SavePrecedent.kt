/*
 * Saves a precedent through the jury API, then reports the outcome with haptics and the error
 * state.
 */
package ink.kuke.chat.feature.jury

import android.view.View
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics

// Updates the precedent being edited, or creates a new one for the case.
internal suspend fun savePrecedent(
    editing: PrecedentDetail?,
    ctx: JuryCtx,
    caseId: Long?,
    title: MutableState<String>,
    summary: MutableState<String>,
    view: View,
    onSaved: () -> Unit,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) { runCatching {
        // A non-null editing updates that precedent; otherwise a null caseId throws, which
        // runCatching routes to onFailure.
        if (editing != null) ctx.api.updatePrecedent(editing.id, title.value.trim(), summary.value.trim())
        else ctx.api.createPrecedent(caseId ?: throw IllegalStateException("缺少案件"), title.value.trim(), summary.value.trim())
    }.onSuccess {
        Haptics.confirm(view)
        // Dropped so the cached precedent list is not reused after this change.
        ctx.graph.screenCache.remove("jury.precedents")
        onSaved()
    }.onFailure {
        Haptics.reject(view)
        error.value = it.userMessage()
    }
    // Runs after either outcome, so the flag clears even on failure.
    sending.value = false
}
