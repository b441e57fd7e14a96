/*
 * Removes a member from a group conversation, asks the conversation list to refresh, then closes
 * the card. confirmRemoveMember runs this through act with busy and error states.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import kotlinx.coroutines.CoroutineScope

internal suspend fun userCardSheetRemoveMember(
    api: UserApi,
    conversationId: Long?,
    userId: Long,
    graph: AppGraph,
    onDismiss: () -> Unit,
) {
    // Callers must pass a non-null conversationId; otherwise the !! throws before any request.
    api.removeMember(conversationId!!, userId)
    // If removeMember throws, the refresh and the dismiss are both skipped.
    graph.conversations.refreshSoon(0L)
    onDismiss()
}

/** Closes the removal confirmation and removes the member as one card action. */
internal fun confirmRemoveMember(
    confirmState: MutableState<Boolean>,
    api: UserApi,
    conversationId: Long?,
    userId: Long,
    graph: AppGraph,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    confirmState.value = false
    act(scope, busyState, errorState) { userCardSheetRemoveMember(api, conversationId, userId, graph, onDismiss) }
}
