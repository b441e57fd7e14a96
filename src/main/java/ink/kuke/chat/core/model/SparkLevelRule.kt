/*
 * Serializable level rule whose fields all have defaults, so missing ones decode as 0 or empty;
 * minDays is stored under min_days.
 */
package ink.kuke.chat.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SparkLevelRule(
    val level: Int = 0,
    val name: String = "",
    val key: String = "",
    @SerialName("min_days") val minDays: Int = 0
)
