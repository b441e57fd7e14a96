package ink.kuke.chat.feature.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 今日亲密度明细。
 */
@Serializable
data class IntimacyToday(
    val date: String = "",
    val gained: Int = 0,
    val counted: Int = 0,
    val cap: Int = 40,
    val chat: Int = 0,
    val gift: Int = 0,
    val streak: Int = 0,
    val birthday: Int = 0,
    @SerialName("messages_mine") val messagesMine: Int = 0,
    @SerialName("messages_theirs") val messagesTheirs: Int = 0,
    @SerialName("chat_cap") val chatCap: Int = 0,
    @SerialName("gift_cap") val giftCap: Int = 0,
)
