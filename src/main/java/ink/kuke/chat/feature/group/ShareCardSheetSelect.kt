/*
 * A selection callback: invoking it stores the conversation's id in the shared target state,
 * replacing any earlier choice.
 */
package ink.kuke.chat.feature.group

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.model.Conversation

internal class ShareCardSheetSelect(
    private val conversation: Conversation,
    private val target: MutableState<Long?>,
) : Function0<Unit> {
    override fun invoke(): Unit {
        target.value = conversation.id
    }
}
