/*
 * Renames the emoji held by a Rename dialog. current must be EmojiDialog.Rename, or the cast
 * throws ClassCastException.
 */
package ink.kuke.chat.feature.group

import ink.kuke.chat.core.AppGraph

internal suspend fun renameEmojiAction(
    graph: AppGraph,
    conversationId: Long,
    current: EmojiDialog,
    clean: String
) {
    GroupEmojis.rename(graph, conversationId, (current as EmojiDialog.Rename).emoji.id, clean)
}
