/*
 * Posts appeal text for one violation while holding a busy flag; on success it clears the appeal
 * state, shows a toast and reloads standing, otherwise it stores a user message.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun submitAppeal(
    busy: MutableState<Boolean>,
    graph: AppGraph,
    violation: Violation,
    text: String,
    toast: ToastState,
    scope: CoroutineScope,
    loader: Loader<Standing>,
    appealing: MutableState<Violation?>,
    error: MutableState<String?>,
) {
    busy.value = true
    // runCatching turns any thrown request error into the onFailure branch.
    runCatching { graph.api.post("/moderation/me/violations/${violation.id}/appeal", buildJsonObject { put("text", text) }) }
        .onSuccess {
            appealing.value = null
            toast.show("申诉已提交", scope)
            // Refetches standing after the post returned without throwing.
            loader.load()
        }.onFailure { error.value = it.userMessage() }
    // Reached after either outcome, since runCatching never rethrows.
    busy.value = false
}
