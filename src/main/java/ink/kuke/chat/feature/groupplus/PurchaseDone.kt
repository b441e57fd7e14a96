package ink.kuke.chat.feature.groupplus

/** 购买完成的结果：权益信息 + 动作名。 */
data class PurchaseDone(val info: PlusInfo, val action: String)
