package ink.kuke.chat.feature.chat

/** Snapshot of a forwarded message. */
data class ForwardItem(val id: Long?, val senderName: String, val senderAvatar: String?, val type: String, val content: String, val createdAt: String?)
