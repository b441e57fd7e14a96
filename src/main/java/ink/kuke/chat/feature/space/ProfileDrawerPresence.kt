/*
 * Sends the chosen presence status and optional text in one PATCH. On success the response
 * replaces the session user and the panel data reloads; a failed request shows its message as a
 * toast instead.
 */
package ink.kuke.chat.feature.space

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.settings.ToastState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Save the presence status and text; on success update the session user
 * and reload the panel data (via [drawerPanelReload]).
 */
internal suspend fun savePresence(
    graph: AppGraph, status: String, text: String, scope: CoroutineScope, dataState: MutableState<SpaceData?>, toast: ToastState,
) {
    runCatching {
        // Blank text leaves out presence_text entirely; other text is sent trimmed.
        val body = buildJsonObject { put("presence_status", status); if (text.isNotBlank()) put("presence_text", text.trim()) }
        graph.api.patch("/users/me/presence", body)
    }.onSuccess { element ->
        runCatching { graph.session.updateUser(kcJson.decodeFromJsonElement(User.serializer(), element)) }
        drawerPanelReload(scope, graph, dataState)
    }.onFailure { toast.show(it.userMessage(), scope) }
}
