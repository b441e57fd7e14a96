package ink.kuke.chat.feature.user

import ink.kuke.chat.core.AppGraph

internal suspend fun userCardSheetRemoveMember(
    api: UserApi,
    conversationId: Long?,
    userId: Long,
    graph: AppGraph,
    onDismiss: () -> Unit,
) {
    // A null conversationId throws here, before any request is sent.
    api.removeMember(conversationId!!, userId)
    // Refresh the conversation list at once, then close the sheet.
    graph.conversations.refreshSoon(0L)
    onDismiss()
}
