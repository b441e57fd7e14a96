package ink.kuke.chat.feature.groupannouncement

import androidx.compose.runtime.MutableIntState
import ink.kuke.chat.ui.shell.AppNav
import kotlinx.coroutines.flow.FlowCollector

private class AnnouncementUpdateCollector(
    private val conversationId: Long,
    private val announcementId: Long,
    private val nav: AppNav,
    private val confirmed: MutableIntState,
    private val members: MutableIntState,
) : FlowCollector<Pair<Long, Long>> {
    override suspend fun emit(value: Pair<Long, Long>) {
        val (updatedConversationId, updatedAnnouncementId) = value
        // Updates for any other conversation or announcement are ignored; both ids must match.
        if (updatedConversationId != conversationId || updatedAnnouncementId != announcementId) return
        // A deleted announcement leaves the screen instead of showing stale counts.
        if (AnnouncementHub.isDeleted(announcementId)) {
            nav.back()
            return
        }
        // Without a cached copy, the counts keep their current values.
        val announcement = AnnouncementHub.cached(announcementId) ?: return
        confirmed.intValue = announcement.confirmedCount
        members.intValue = announcement.memberCount
    }
}
