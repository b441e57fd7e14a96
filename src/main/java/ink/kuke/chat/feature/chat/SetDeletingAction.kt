/*
 * Marks one conversation as the pending deletion target by storing it in shared Compose state when
 * invoked.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.model.Conversation

private class SetDeletingAction(
    private val conversation: Conversation,
    private val deleting: MutableState<Conversation?>,
) : Function0<Unit> {

    override fun invoke() {
        deleting.value = conversation
    }
}
