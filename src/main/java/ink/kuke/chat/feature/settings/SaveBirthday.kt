/*
 * Saves the birthday with a PUT request whose JSON body holds year, month, day and show_year. It
 * follows the same pattern as deleteBirthday: busy is set during the call, then a toast appears
 * and the card reloads on success.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun saveBirthday(
    graph: AppGraph, y: Int?, m: Int?, d: Int?,
    showYear: MutableState<Boolean>, busy: MutableState<Boolean>,
    toast: ToastState, scope: CoroutineScope,
    loader: Loader<JsonElement?>,
) {
    busy.value = true
    runCatching {
        graph.api.put(
            "/users/me/birthday",
            buildJsonObject {
                // A null here would throw inside runCatching and show up as a failure toast, not a
                // crash.
                put("year", y!!); put("month", m!!); put("day", d!!)
                // The flag is read from the state when the request is built, not when the tap
                // happened.
                put("show_year", showYear.value)
            },
        )
    }.onSuccess { toast.show("生日已保存", scope); loader.load() }
        .onFailure { toast.show(it.userMessage(), scope) }
    busy.value = false
}
