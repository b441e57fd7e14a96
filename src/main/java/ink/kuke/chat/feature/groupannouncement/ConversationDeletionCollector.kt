/*
 * Removes deleted announcements from one conversation's popup queue as (conversation id,
 * announcement id) pairs arrive.
 */
package ink.kuke.chat.feature.groupannouncement

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector

private class ConversationDeletionCollector(
    private val conversationId: Long,
    private val queue: SnapshotStateList<GroupAnnouncement>,
) : FlowCollector<Pair<Long, Long>> {
    override suspend fun emit(value: Pair<Long, Long>) {
        val (cid, aid) = value
        // Other conversations, zero ids and ids not reported deleted leave the queue untouched.
        if (cid != conversationId || aid == 0L || !AnnouncementHub.isDeleted(aid)) return
        queue.removeAll { it.id == aid }
    }
}
