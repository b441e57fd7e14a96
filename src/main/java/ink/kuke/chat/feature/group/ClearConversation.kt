/*
 * Posts a clear request for one conversation; on success it asks the conversation list to refresh
 * and confirms with a toast, and any thrown error becomes a toast of its user message.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast

internal class ClearConversation(
    private val graph: AppGraph,
    private val conversationId: Long,
    private val context: Context,
) {
    suspend operator fun invoke() {
        runCatching { graph.api.post("/conversations/$conversationId/clear") }
            .onSuccess {
                graph.conversations.refreshSoon(0)
                toast(context, "聊天记录已清空")
        }
            .onFailure {
                toast(context,it.userMessage())
            }
    }
}
