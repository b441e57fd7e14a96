/*
 * Holds moderation settings decoded with kotlinx.serialization: a point window in days plus
 * category, level and ladder lists.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing key takes its default, so an empty object decodes to 30 days and three empty lists.
 */
@Serializable
data class ModerationRules(
    @SerialName("point_window_days") val pointWindowDays: Int = 30,
    val categories: List<RuleCategory> = emptyList(),
    val levels: List<RuleLevel> = emptyList(),
    val ladder: List<RuleStep> = emptyList(),
)
