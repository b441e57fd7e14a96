package ink.kuke.chat.feature.groupannouncement

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast

// 确认收到：成功则原地翻「已确认」并 toast；失败 toast 错误并累加重试次数。
internal suspend fun confirmReceipt(
    api: GroupAnnouncementApi,
    conversationID: Long,
    announcementID: Long,
    context: Context,
    item: MutableState<GroupAnnouncement?>,
    attempt: MutableIntState,
    busy: MutableState<Boolean>,
) {
    // The announcement the server returns is copied as read and confirmed, so the button flips
    // without a refetch.
    runCatching { api.confirm(conversationID, announcementID) }.fold(
        onSuccess = {
            item.value = it.copy(mySeen = true, myConfirmed = true)
            context.toast("已确认收到")
        },
        onFailure = {
            context.toast(it.userMessage())
            attempt.intValue += 1
        },
    )
    // Runs after both outcomes, so the action is enabled again after a success or a failure.
    busy.value = false
}

/**
 * The detail screen's 确认收到: on success the announcement is replaced by the server's copy marked
 * seen and confirmed (keeping [current]'s author when the reply has none); on failure the error is
 * shown and [refetch] reloads the page. [setBusy] is cleared after both outcomes.
 */
internal suspend fun confirmAnnouncementReceipt(
    api: GroupAnnouncementApi,
    conversationId: Long,
    announcementId: Long,
    context: Context,
    current: GroupAnnouncement,
    setAnnouncement: (GroupAnnouncement) -> Unit,
    refetch: () -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    runCatching { api.confirm(conversationId, announcementId) }
        .onSuccess {
            setAnnouncement(it.copy(mySeen = true, myConfirmed = true, author = it.author ?: current.author))
            context.toast("已确认收到")
        }
        .onFailure {
            context.toast(it.userMessage())
            refetch()
        }
    setBusy(false)
}
