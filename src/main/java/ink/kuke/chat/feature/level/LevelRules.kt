/*
 * Holds the level configuration that kotlinx.serialization decodes, mapping the keys max_level and
 * daily_cap onto camelCase properties.
 */
package ink.kuke.chat.feature.level

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any key left out takes its default, so an empty object gives maxLevel 256, dailyCap 0.0 and
 * empty lists.
 */
@Serializable
data class LevelRules(
    @SerialName("max_level")
    val maxLevel: Int = 256,
    val formula: String = "",
    val icons: List<IconRule> = emptyList(),
    @SerialName("daily_cap")
    val dailyCap: Double = 0.0,
    val online: List<OnlineTier> = emptyList(),
    val bonuses: List<BonusRule> = emptyList(),
    val milestones: List<Milestone> = emptyList(),
)
