package ink.kuke.chat.feature.level

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 排行项。 */
@Serializable
data class BoardItem(
    val rank: Int = 0,
    val user: User? = null,
    val level: Int = 0,
    @SerialName("active_days") val activeDays: Double = 0.0,
    val gained: Double = 0.0,
)
