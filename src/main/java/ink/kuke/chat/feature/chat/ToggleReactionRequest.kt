/*
 * Deletes or adds one emoji reaction on a message, chosen by mine. Any thrown failure reverts the
 * local toggle through localToggle with the same mine value and exposes the error text.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.net.userMessage
import java.net.URLEncoder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 切换表情回应：已点过则删除，否则添加；失败时回滚本地切换并提示错误。 */
internal suspend fun toggleReactionRequest(
    controller: ChatController,
    mine: Boolean,
    message: Message,
    emoji: String,
) {
    runCatching {
        if (mine) {
            // URLEncoder form-encodes spaces as +, so they are rewritten to %20 for the URL path
            // segment.
            controller.graph.api.delete(
                "/conversations/${controller.conversationId}/messages/${message.id}/reactions/" +
                    URLEncoder.encode(emoji, "UTF-8").replace("+", "%20"),
            )
        } else {
            controller.graph.api.post(
                "/conversations/${controller.conversationId}/messages/${message.id}/reactions",
                buildJsonObject { put("emoji", emoji) },
            )
        }
    }.onFailure {
        // 失败时回滚本地切换。
        controller.update(message.id) {
            it.copy(reactions = controller.localToggle(it.reactions, emoji, mine))
        }
        controller.error.value = it.userMessage()
    }
}
