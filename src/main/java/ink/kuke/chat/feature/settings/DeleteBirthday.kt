/*
 * Clears the birthday with a DELETE request and sets busy only while the request runs. On success
 * it shows a toast and reloads the card through loader; on failure it shows the error's message.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal suspend fun deleteBirthday(
    graph: AppGraph, busy: MutableState<Boolean>,
    toast: ToastState, scope: CoroutineScope,
    loader: Loader<JsonElement?>,
) {
    busy.value = true
    runCatching { graph.api.delete("/users/me/birthday") }
        .onSuccess { toast.show("已清空", scope); loader.load() }
        .onFailure { toast.show(it.userMessage(), scope) }
    busy.value = false
}
