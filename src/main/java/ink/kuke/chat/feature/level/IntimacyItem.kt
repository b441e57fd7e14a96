/*
 * Describes one friend's row in an intimacy ranking, as decoded by kotlinx.serialization.
 */
package ink.kuke.chat.feature.level

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode without error.
 */
@Serializable
data class IntimacyItem(
    val rank: Int = 0,
    val friend: User? = null,
    val intimacy: Int = 0,
    val level: Int = 0,
    @SerialName("level_name") val levelName: String = "",
    @SerialName("today_gained") val todayGained: Int = 0,
    @SerialName("streak_days") val streakDays: Int = 0,
)
