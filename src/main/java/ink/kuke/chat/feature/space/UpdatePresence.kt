/*
 * Sends a presence status change to the server. On success it refreshes the local session user and
 * reloads the space data. On failure it shows a toast with the error message.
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

private suspend fun updatePresence(
    graph: AppGraph,
    status: String,
    text: String,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    data: MutableState<SpaceData>,
    toast: ToastState,
) {
    runCatching {
        val body = buildJsonObject {
            put("presence_status", status)
            // Blank text is left out of the body, and non-blank text is sent trimmed, so "  busy "
            // becomes "busy".
            if (text.isNotBlank()) put("presence_text", text.trim())
        }
        graph.api.patch("/users/me/presence", body)
    }.onSuccess { updated ->
        // A failed local session update must not block the reload
        runCatching {
            // The patch response is decoded as a User to replace the session's copy.
            graph.session.updateUser(kcJson.decodeFromJsonElement(User.serializer(), updated))
        }
        reload(scope, refreshing, graph, data)
    }.onFailure { e ->
        toast.show(userMessage(e), scope)
    }
}
