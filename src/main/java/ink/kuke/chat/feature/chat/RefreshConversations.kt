/*
 * Refreshes the conversation list and holds the refreshing flag true for the length of the call.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage

internal suspend fun refreshConversations(
    graph: AppGraph,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    refreshing.value = true
    graph.conversations.refresh()
        .onSuccess { error.value = null }
        .onFailure { error.value = it.userMessage() }
    // Both callbacks have run by this point, so the flag clears after success and after failure
    // alike.
    refreshing.value = false
}
