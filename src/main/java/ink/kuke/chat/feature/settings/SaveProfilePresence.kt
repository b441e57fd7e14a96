/*
 * Patches the presence status to the server, then decodes the response twice: once into a profile
 * for the callback and once into a user for the session. It shows a toast in every outcome.
 */
package ink.kuke.chat.feature.settings

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

/** 保存在线状态(/users/me/presence);最后顺手把返回的用户写回会话。 */
internal suspend fun saveProfilePresence(
    graph: AppGraph,
    status: String,
    text: String,
    toast: ToastState,
    scope: CoroutineScope,
    onSaved: (MyProfile) -> Unit,
) {
    runCatching {
        graph.api.patch(
            "/users/me/presence",
            buildJsonObject {
                put("presence_status", status)
                // Blank text leaves presence_text out of the request. Other text is sent trimmed,
                // so "  away " becomes "away".
                if (text.isNotBlank()) put("presence_text", text.trim())
            },
        )
    }.onSuccess { element ->
        runCatching { onSaved(kcJson.decodeFromJsonElement<MyProfile>(element)) }
        // Each decode has its own runCatching, so a failed MyProfile or User parse is silently
        // skipped and the success toast still shows.
        runCatching { graph.session.updateUser(kcJson.decodeFromJsonElement<User>(element)) }
        toast.show("在线状态已更新", scope)
    }.onFailure {
        toast.show(userMessage(it), scope)
    }
}
