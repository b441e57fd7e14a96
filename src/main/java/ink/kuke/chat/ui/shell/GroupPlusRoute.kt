package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

/** 群 plus 路由,携带会话 id;`reason` 可选,缺省为 null。 */
@Serializable
data class GroupPlusRoute(
    val conversationId: Long,
    val reason: String? = null,
)
