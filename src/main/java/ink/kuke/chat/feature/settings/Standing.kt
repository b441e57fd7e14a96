/*
 * Models account standing decoded by kotlinx.serialization; SerialName maps snake_case keys, and
 * defaults let absent keys decode to 0 points, a 30-day window, nulls or no violations.
 */
package ink.kuke.chat.feature.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Standing(
    val points: Int = 0,
    @SerialName("point_window_days") val windowDays: Int = 30,
    @SerialName("muted_until") val mutedUntil: String? = null,
    @SerialName("mute_reason") val muteReason: String? = null,
    @SerialName("next_threshold") val nextThreshold: Int? = null,
    @SerialName("next_penalty") val nextPenalty: String? = null,
    val ban: BanInfo? = null,
    val violations: List<Violation> = emptyList(),
)
