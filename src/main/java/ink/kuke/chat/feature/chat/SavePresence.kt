/*
 * Sends the user's presence status and optional text to the server. On success it replaces the
 * session user with the one in the response; on a request failure it shows a toast.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun savePresence(
    graph: AppGraph,
    status: String,
    text: String,
    context: Context,
) {
    runCatching {
        graph.api.patch(
            "/users/me/presence",
            buildJsonObject {
                put("presence_status", status)
                // Blank text leaves presence_text out; other text is trimmed first, so "  away "
                // is sent as "away".
                if (text.isNotBlank()) {
                    put("presence_text", text.trim())
                }
            },
        )
    }
        .onSuccess { body ->
            runCatching {
                graph.session.updateUser(kcJson.decodeFromJsonElement(User.serializer(), body))
            }
        }
        .onFailure { throwable ->
            context.toast(throwable.userMessage())
        }
}
