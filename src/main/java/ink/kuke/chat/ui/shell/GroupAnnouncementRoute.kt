package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

// 公告详情页路由。
@Serializable
data class GroupAnnouncementRoute(
    val conversationId: Long,
    val announcementId: Long,
)
