package ink.kuke.chat.feature.gifts

/** 礼物收件人 */
data class GiftRecipient(val id: Long, val name: String, val avatarUrl: String?,
                         val birthday: Boolean = false, val wornSkus: Set<String> = emptySet())
