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
            item.value = it.copy(readByMe = true, confirmedByMe = true)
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
