/*
 * Posts the shared card as a text message into one conversation and reports the result through
 * shared Compose state. On success it shows a sent notice and then dismisses. On failure it shows
 * the error and clears sendingTo.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.net.userMessage

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The coroutine that actually sends the shared card to the picked conversation. Reads its send
 * inputs from fields, so no variable is captured.
 */
internal class ShareSendTask(
    private val graph: AppGraph,
    private val conversation: Conversation,
    private val text: String,
    private val shareCard: JsonObject,
    private val onDismiss: () -> Unit,
    private val status: MutableState<String?>,
    private val sendingTo: MutableState<Long?>,
) {
    suspend operator fun invoke() {
        // runCatching turns any exception from the post into a failed Result, so the handlers
        // below decide the outcome.
        val sent = runCatching {
            graph.api.post(
                "/conversations/${conversation.id}/messages",
                buildJsonObject {
                    // Content is capped at 500 characters, while the card itself travels in
                    // metadata.share_card.
                    put("content", text.take(500))
                    put("type", "text")
                    put(
                        "metadata",
                        buildJsonObject { put("share_card", shareCard) },
                    )
                },
            )
        }
        sent.onSuccess {
            status.value = "已发送给 ${conversation.name()}"
            // The notice stays visible for 800 ms before dismissal, and sendingTo stays set on
            // this path.
            delay(800)
            onDismiss()
        }
        sent.onFailure {
            status.value = it.userMessage()
            sendingTo.value = null
        }
    }
}
