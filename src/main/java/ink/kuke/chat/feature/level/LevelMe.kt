/*
 * Holds a user's level progress decoded with kotlinx.serialization, mapping snake_case JSON keys
 * onto properties; each field has a default, so absent keys decode to zero or null.
 */
package ink.kuke.chat.feature.level

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LevelMe(
    val level: Int = 0,
    @SerialName("active_days") val activeDays: Double = 0.0,
    @SerialName("level_days") val levelDays: Double = 0.0,
    @SerialName("next_level") val nextLevel: Int? = null,
    @SerialName("next_level_days") val nextLevelDays: Double? = null,
    @SerialName("days_to_next") val daysToNext: Double? = null,
    val streak: Int = 0,
    val rank: Int? = null,
    @SerialName("registered_days") val registeredDays: Int = 0,
    val today: LevelToday? = null,
)
