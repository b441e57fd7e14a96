package ink.kuke.chat.feature.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 一枚徽章。 */
@Serializable
data class BadgeRef(
    val series: String = "",
    @SerialName("series_name") val seriesName: String = "",
    val level: Int = 1,
    val name: String = "",
    val tier: Int = 1,
    val icon: String = "",
    @SerialName("unlocked_at") val unlockedAt: String? = null,
)
