package ink.kuke.chat.feature.chat

import ink.kuke.chat.feature.gifts.GiftItemRef
import ink.kuke.chat.feature.gifts.GiftRef

/** A parsed gift message. */
data class GiftMeta(
    val name: String,
    val icon: String,
    val count: Int,
    val toName: String?,
    val message: String?,
    val tier: Int,
    // Optional fields, defaulted when absent.
    val id: Long = 0,
    val kind: String = "gift",
    val gift: GiftRef? = null,
    val item: GiftItemRef? = null,
    val toUserId: Long? = null,
    val toAvatar: String? = null,
    val senderId: Long? = null,
    val fromName: String = "",
    val createdAt: String = "",
)
