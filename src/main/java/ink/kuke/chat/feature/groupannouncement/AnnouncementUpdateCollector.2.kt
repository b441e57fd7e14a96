package ink.kuke.chat.feature.groupannouncement

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// 公告更新事件：命中本条时，已删除则置 gone，否则用缓存里的最新内容刷新 item。
internal class AnnouncementUpdateCollector(
    private val conversationId: Long,
    private val announcementId: Long,
    private val gone: MutableState<Boolean>,
    private val item: MutableState<GroupAnnouncement?>,
) : FlowCollector<Pair<Long, Long>> {
    override suspend fun emit(value: Pair<Long, Long>) {
        // The event is a (conversation, announcement) ID pair, and both must match before it is
        // handled.
        if (value.first != conversationId || value.second != announcementId) return
        if (AnnouncementHub.isDeleted(announcementId)) {
            gone.value = true
        } else {
            // A cache miss keeps the current item instead of clearing it.
            AnnouncementHub.cached(announcementId)?.let { item.value = it }
        }
    }
}
