/*
 * When invoked, sets the shared menu state to this one conversation, replacing any conversation
 * held before.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.model.Conversation

private class ShowMenuAction(
    private val conversation: Conversation,
    private val menuFor: MutableState<Conversation?>,
) : Function0<Unit> {

    override fun invoke() {
        menuFor.value = conversation
    }
}
