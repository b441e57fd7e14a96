package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

/** 群详情路由,携带会话 id。 */
@Serializable
data class GroupInfoRoute(
    val conversationId: Long,
)
