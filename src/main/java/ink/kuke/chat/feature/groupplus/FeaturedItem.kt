package ink.kuke.chat.feature.groupplus

import ink.kuke.chat.core.model.Message

/**
 * 精华条目。
 */
class FeaturedItem(
    val id: Long,
    /** 原消息 id（可 null）。 */
    val messageId: Long?,
    /** 内联快照正文。 */
    val message: Message,
    val messageExists: Boolean,
    val recalled: Boolean,
    val snapshotMissing: Boolean,
    val createdAt: String,
    val setByName: String?
)
