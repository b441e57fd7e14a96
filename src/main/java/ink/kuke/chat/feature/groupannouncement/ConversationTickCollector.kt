/*
 * Bumps a Compose int state each time the collected flow emits this conversation's id, so code
 * reading that state recomposes.
 */
package ink.kuke.chat.feature.groupannouncement

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

private class ConversationTickCollector(
    private val conversationId: Long,
    private val tick: MutableIntState,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (value == conversationId) tick.intValue++
    }
}
