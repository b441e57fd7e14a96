package ink.kuke.chat.feature.level

import kotlinx.serialization.Serializable

/** 奖励规则项。 */
@Serializable
data class BonusRule(
    val key: String = "",
    val label: String = "",
    val days: Double = 0.0,
    val target: Double? = null,
)
