/*
 * Deletes the emoji carried by a delete dialog from the conversation's emoji set.
 */
package ink.kuke.chat.feature.group

import ink.kuke.chat.core.AppGraph

internal suspend fun deleteEmoji(graph: AppGraph, conversationId: Long, current: EmojiDialog) {
    GroupEmojis.delete(graph, conversationId, (current as EmojiDialog.Delete).emoji.id)
}
