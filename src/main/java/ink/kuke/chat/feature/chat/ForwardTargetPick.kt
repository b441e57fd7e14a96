package ink.kuke.chat.feature.chat

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.model.Conversation

internal class ForwardTargetPick(
    private val onPick: (Long, String) -> Unit,
    private val conversation: Conversation,
    private val noteState: MutableState<String>,
) : () -> Unit {
    /**
     * The note is read when the pick fires, not at construction.
     */
    override fun invoke() {
        onPick(conversation.id, forwardTargetNote(noteState))
    }
}
