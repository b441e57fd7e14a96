/*
 * Holds one day's intimacy record: a gained amount, chat, gift, streak and birthday values, and a
 * mutual flag.
 */
package ink.kuke.chat.feature.user

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any key.
 */
@Serializable
data class IntimacyHistoryDay(
    val date: String = "",
    val gained: Int = 0,
    val chat: Int = 0,
    val gift: Int = 0,
    val streak: Int = 0,
    val birthday: Int = 0,
    val mutual: Boolean = false,
)
