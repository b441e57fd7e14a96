package ink.kuke.chat.feature.share

/**
 * 分享的一个可选目标。
 */
data class ShareTarget(
    val key: String,
    val conversationId: Long?,
    val userId: Long?,
    val group: Boolean,
    val name: String,
    val avatar: String?,
    val tone: Long,
    val plusTier: String?,
    val detail: String?,
    val blockedReason: String? = null,
    val self: Boolean = false,
)
