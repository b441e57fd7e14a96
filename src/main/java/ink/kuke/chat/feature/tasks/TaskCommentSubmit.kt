/*
 * Posts a comment on a task through the API and reflects the outcome in the caller's Compose
 * state.
 */
package ink.kuke.chat.feature.tasks

import android.view.View

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics

internal suspend fun submitComment(
    api: TaskApi,
    id: Long,
    text: String,
    comment: MutableState<String>,
    tick: MutableIntState,
    view: View,
    actionError: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    runCatching { api.addComment(id, text) }
        .onSuccess {
            // The input is cleared and tick is bumped only when addComment returns without
            // throwing.
            comment.value = ""
            tick.intValue++
        }
        .onFailure {
            actionError.value = it.userMessage()
            Haptics.reject(view)
        }
    // This runs after either branch, so the sending flag is reset on success and on failure.
    sending.value = false
}
