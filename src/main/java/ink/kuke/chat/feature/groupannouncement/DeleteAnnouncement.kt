/*
 * Deletes an announcement through the API. On success it asks for a conversation-list refresh with
 * delay 0, shows a toast and navigates back; on failure it only toasts the error's user message.
 */
package ink.kuke.chat.feature.groupannouncement

import android.content.Context
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.ui.shell.AppNav

// 删除公告：成功后刷新会话列表、toast 并返回上一页；失败 toast 错误信息。
internal suspend fun deleteAnnouncement(
    api: GroupAnnouncementApi,
    conversationID: Long,
    announcementID: Long,
    graph: AppGraph,
    context: Context,
    nav: AppNav,
) {
    runCatching { api.delete(conversationID, announcementID) }.fold(
        onSuccess = {
            graph.conversations.refreshSoon(0)
            context.toast("公告已删除")
            nav.back()
        },
        onFailure = { context.toast(it.userMessage()) },
    )
}
