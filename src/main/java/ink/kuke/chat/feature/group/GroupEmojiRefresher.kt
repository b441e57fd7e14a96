/*
 * Reloads a conversation's group emojis when a realtime event reports that they changed for that
 * same conversation.
 */
package ink.kuke.chat.feature.group

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.realtime.RealtimeEvent
import ink.kuke.chat.feature.chat.l
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Listens for `conversation.emojis.updated`. On a matching `conversation_id` it
// re-runs [GroupEmojis.load], ignoring any failure.
internal class GroupEmojiRefresher(
    private val conversationId: Long,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(value: RealtimeEvent) {
        if (value.type != "conversation.emojis.updated") return
        val touched = l(value.data, "conversation_id")
        if (touched == null || touched != conversationId) return
        // Wrapping the load in runCatching keeps a failed load from being thrown out of emit,
        // which would end the flow collection.
        runCatching { GroupEmojis.load(graph, conversationId) }
    }
}
