package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

// 公告编辑页路由；announcementId 缺省为 0L。
@Serializable
data class GroupAnnouncementEditRoute(
    val conversationId: Long,
    val announcementId: Long = 0L,
)
