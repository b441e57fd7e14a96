package ink.kuke.chat.feature.level

import kotlinx.serialization.Serializable

/**
 * Online-time tier: a number of minutes and a (fractional) number of days.
 * Both default to zero.
 */
@Serializable
data class OnlineTier(
    val minutes: Int = 0,
    val days: Double = 0.0,
)
