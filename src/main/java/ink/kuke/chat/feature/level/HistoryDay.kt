package ink.kuke.chat.feature.level

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 日条目。 */
@Serializable
data class HistoryDay(
    val date: String = "",
    @SerialName("online_minutes") val onlineMinutes: Double = 0.0,
    val base: Double = 0.0,
    val bonus: Double = 0.0,
    val earned: Double = 0.0,
)
