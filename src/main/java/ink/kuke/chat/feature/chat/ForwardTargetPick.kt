/*
 * Click callback for a single forward target that sends its conversation id and the note text
 * current at click time to onPick.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.model.Conversation

internal class ForwardTargetPick(
    private val onPick: (Long, String) -> Unit,
    private val conversation: Conversation,
    private val noteState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onPick(conversation.id, forwardTargetNote(noteState))
    }
}

/** 转发附言：取点选那一刻输入框里的文字（去空白交给 forward）。 */
internal fun forwardTargetNote(note: MutableState<String>): String = note.value
