package ink.kuke.chat.feature.gifts

/** 一条收送记录 */
data class GiftRecord(
    val id: Long,
    val kind: String,
    val gift: GiftRef?,
    val item: GiftItemRef?,
    val count: Int,
    val amount: Int,
    val fromUser: GiftUser?,
    val toUser: GiftUser?,
    val conversationId: Long?,
    val messageId: Long?,
    val message: String?,
    val onBirthday: Boolean,
    val createdAt: String,
)
