package ink.kuke.chat.feature.chat

/** 提及项。 */
data class MentionItem(
    val messageId: Long,
    /** 提及类型。 */
    val kind: String,
)
