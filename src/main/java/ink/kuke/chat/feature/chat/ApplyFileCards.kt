/*
 * Fetches file-card data for a conversation that has file messages and hands it to LiveFiles.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.groupplus.GroupPlusApi

internal suspend fun applyFileCards(hasFileMessages: Boolean, graph: AppGraph, conversationId: Long) {
    if (!hasFileMessages) return
    // Any failure from the fetch is dropped silently.
    runCatching { GroupPlusApi(graph).filesForCards(conversationId) }.onSuccess { LiveFiles.apply(it) }
}
