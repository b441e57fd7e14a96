/*
 * Removes one conversation from the user's list with a single network call, then records the local
 * side effects. After success, non-group conversations are hidden, the draft is cleared and the
 * list is refreshed. A failure only shows a toast.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.net.userMessage

internal class ConversationRemover(
    private val group: Boolean,
    private val graph: AppGraph,
    private val conversation: Conversation,
    private val context: Context,
) {
    suspend operator fun invoke() {
        runCatching {
            // The order matters here: the group flag wins over isTemporary, so a group
            // conversation is always left with DELETE, never closed or cleared.
            when {
                group -> graph.api.delete("/conversations/${conversation.id}/members/me")
                conversation.isTemporary -> graph.api.post("/conversations/${conversation.id}/temporary/close")
                else -> graph.api.post("/conversations/${conversation.id}/clear")
            }
        }.onSuccess {
            if (!group) {
                HiddenConversations.hide(conversation.id, conversation.updatedAt)
            }
            Drafts.set(conversation.id, "")
            graph.conversations.refresh()
        }.onFailure { toast(context, it.userMessage()) }
    }
}
