package ink.kuke.chat.feature.chat

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.model.Conversation

private class SwipeOpenHandler(
    private val conversation: Conversation,
    private val openedSwipe: MutableState<Long?>,
) : Function1<Boolean, Unit> {

    override fun invoke(open: Boolean) {
        // Closing only clears the opened id when it belongs to this conversation.
        openedSwipe.value =
            if (open) {
                // Opening replaces whatever id was stored, so at most one row is open.
                conversation.id
            } else {
                openedSwipe.value?.takeIf { it != conversation.id }
            }
    }
}
