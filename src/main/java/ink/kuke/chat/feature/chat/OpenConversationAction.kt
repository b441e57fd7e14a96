/*
 * Bundles an open callback with one conversation, so invoking it passes that conversation's id to
 * the callback.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.model.Conversation

private class OpenConversationAction(
    private val onOpen: (Long) -> Unit,
    private val conversation: Conversation,
) : Function0<Unit> {

    override fun invoke() {
        onOpen(conversation.id)
    }
}
