/*
 * Posts a join for one conversation. On success it refreshes the conversation list, toasts and
 * calls onJoined; otherwise it toasts the error's userMessage.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast

/** Join this conversation (POST /conversations/{id}/join). Success → refresh list, toast; failure → message. */
internal suspend fun joinConversation(graph: AppGraph, conversationId: Long, context: Context, onJoined: () -> Unit, busy: MutableState<Boolean>? = null) {
    runCatching { graph.api.post("/conversations/$conversationId/join") }
        .onSuccess { graph.conversations.refresh(); toast(context, "已加入"); onJoined() }
        .onFailure { toast(context, it.userMessage()) }
    // Reset after either outcome so the caller's busy flag clears; a null busy is skipped.
    busy?.value = false
}
