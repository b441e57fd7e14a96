/*
 * Fetches this conversation's bookmarked messages and parses them with parseMessagesLoose; errors
 * from the request reach the caller.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Message

/** 加载本群的消息收藏（GET /bookmarks）。 */
suspend fun loadBookmarks(graph: AppGraph, conversationId: Long): List<Message> {
    val env = graph.api.get("/conversations/$conversationId/bookmarks")
    return parseMessagesLoose(env)
}
