package ink.kuke.chat.feature.feed

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Conversation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Send the shared post as a card message into one conversation — the onClick for a
 * conversation row in ShareSheet. Reads everything from fields; its only real work is
 * launching [ShareSendTask].
 */
internal class ShareSendClick(
    private val conversation: Conversation,
    private val scope: CoroutineScope,
    private val sendingTo: MutableState<Long?>,
    private val graph: AppGraph,
    private val text: String,
    private val shareCard: JsonObject,
    private val onDismiss: () -> Unit,
    private val status: MutableState<String?>,
) {
    operator fun invoke() {
        // This is set before the launch so the row shows as sending right away. Only
        // ShareSendTask's failure path clears it again.
        sendingTo.value = conversation.id
        // The send runs in scope, so it outlives this click but not the scope itself.
        scope.launch {
            ShareSendTask(
                graph = graph, conversation = conversation, text = text,
                shareCard = shareCard, onDismiss = onDismiss,
                status = status, sendingTo = sendingTo,
            )
                .invoke()
        }
    }
}
