package ink.kuke.chat.feature.chat

/** 回复草稿 —— 待引用回复的原消息。 */
data class QuoteDraft(
    val messageId: Long,
    val senderId: Long?,
    val senderName: String,
    val preview: String,
    val type: String,
    val content: String,
    val createdAt: String
)
