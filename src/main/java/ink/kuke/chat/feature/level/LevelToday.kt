/*
 * Holds one day's level figures; every field has a default, so kotlinx.serialization can decode
 * input missing any key, and online minutes use the key online_minutes.
 */
package ink.kuke.chat.feature.level

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LevelToday(
    val date: String = "",
    @SerialName("online_minutes") val onlineMinutes: Double = 0.0,
    val base: Double = 0.0,
    val bonuses: List<BonusState> = emptyList(),
    val earned: Double = 0.0,
    val cap: Double = 0.0,
)
