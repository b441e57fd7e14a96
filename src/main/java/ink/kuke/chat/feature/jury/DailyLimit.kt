/*
 * Wraps the daily_limit JSON value; a missing key decodes as 0.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DailyLimit(@SerialName("daily_limit") val dailyLimit: Int = 0)
