/*
 * Two flow collectors react to announcement update events, each a pair of conversation id and
 * announcement id, and ignore events for any other announcement. For a matching event both check
 * the hub's deleted flag first. The counts collector then navigates back on deletion, or else
 * copies the confirmed and member counts from the cached announcement into int states. The update
 * collector instead sets its gone flag on deletion, or else replaces the whole item with the
 * cached copy.
 */
package ink.kuke.chat.feature.groupannouncement

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ink.kuke.chat.ui.shell.AppNav
import kotlinx.coroutines.flow.FlowCollector

private class AnnouncementCountsCollector(
    private val conversationId: Long,
    private val announcementId: Long,
    private val nav: AppNav,
    private val confirmed: MutableIntState,
    private val members: MutableIntState,
) : FlowCollector<Pair<Long, Long>> {
    override suspend fun emit(value: Pair<Long, Long>) {
        val (updatedConversationId, updatedAnnouncementId) = value
        // Both ids must match, so an event for the same announcement id under another conversation
        // is dropped.
        if (updatedConversationId != conversationId || updatedAnnouncementId != announcementId) return
        if (AnnouncementHub.isDeleted(announcementId)) {
            nav.back()
            return
        }
        // With no cached copy the counts keep their previous values.
        val announcement = AnnouncementHub.cached(announcementId) ?: return
        confirmed.intValue = announcement.confirmedCount
        members.intValue = announcement.memberCount
    }
}

// 公告更新事件：命中本条时，已删除则置 gone，否则用缓存里的最新内容刷新 item。
internal class AnnouncementUpdateCollector(
    private val conversationId: Long,
    private val announcementId: Long,
    private val gone: MutableState<Boolean>,
    private val item: MutableState<GroupAnnouncement?>,
) : FlowCollector<Pair<Long, Long>> {
    override suspend fun emit(value: Pair<Long, Long>) {
        if (value.first != conversationId || value.second != announcementId) return
        if (AnnouncementHub.isDeleted(announcementId)) {
            gone.value = true
        } else {
            // With no cached copy the item keeps its previous value.
            AnnouncementHub.cached(announcementId)?.let { item.value = it }
        }
    }
}
