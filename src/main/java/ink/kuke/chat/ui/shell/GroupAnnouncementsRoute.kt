package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

// 公告列表页路由。
@Serializable
data class GroupAnnouncementsRoute(
    val conversationId: Long,
)
