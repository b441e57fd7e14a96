/*
 * Collects pairs of id lists and skips nulls. Ids in the first list go to markRedPackets and ids
 * in the second to markMentions, in that order.
 */
package ink.kuke.chat.feature.chat

import kotlinx.coroutines.flow.FlowCollector

internal object SeenMarkCollector : FlowCollector<Pair<List<Long>, List<Long>>?> {
    override suspend fun emit(value: Pair<List<Long>, List<Long>>?) {
        value ?: return
        val (rpIds, mentionIds) = value
        SeenMarks.markRedPackets(rpIds) // 红包已读
        SeenMarks.markMentions(mentionIds) // @已查看
    }
}
