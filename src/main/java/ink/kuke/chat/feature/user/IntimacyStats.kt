package ink.kuke.chat.feature.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 亲密度各项数字

@Serializable
data class IntimacyStats(
    @SerialName("messages_total") val messagesTotal: Int = 0,
    @SerialName("messages_mine") val messagesMine: Int = 0,
    @SerialName("messages_theirs") val messagesTheirs: Int = 0,
    @SerialName("mutual_days") val mutualDays: Int = 0,
    @SerialName("streak_days") val streakDays: Int = 0,
    @SerialName("best_streak") val bestStreak: Int = 0,
    @SerialName("night_days") val nightDays: Int = 0,
    @SerialName("dawn_days") val dawnDays: Int = 0,
    @SerialName("weekend_days") val weekendDays: Int = 0,
    @SerialName("best_day_messages") val bestDayMessages: Int = 0,
    @SerialName("gift_count") val giftCount: Int = 0,
    @SerialName("birthday_gifts") val birthdayGifts: Int = 0,
)
