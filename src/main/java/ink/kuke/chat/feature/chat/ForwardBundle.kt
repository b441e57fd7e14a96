package ink.kuke.chat.feature.chat

/**
 * 合并转发消息体。
 */
data class ForwardBundle(
    val title: String,
    val note: String?,
    val count: Int,
    val items: List<ForwardItem>,
)
