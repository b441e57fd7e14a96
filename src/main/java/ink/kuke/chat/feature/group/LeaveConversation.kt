/*
 * Sends a DELETE for the conversation, with the path chosen by owner. On success it waits for the
 * list refresh, then calls onBack. On failure it shows the error's user message as a toast, and
 * onBack is not called.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast

internal class LeaveConversation(
    private val owner: Boolean,
    private val graph: AppGraph,
    private val conversationId: Long,
    private val onBack: () -> Unit,
    private val context: Context,
) {
    suspend operator fun invoke() {
        // The owner dissolves the conversation; other members only leave it
        runCatching { if (owner) graph.api.delete("/conversations/$conversationId") else graph.api.delete("/conversations/$conversationId/members/me") }
                .onSuccess { graph.conversations.refresh(); onBack() }
            .onFailure { toast(context, it.userMessage()) }
    }
}
