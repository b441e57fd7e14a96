/*
 * Describes the spark rules as serializable settings, mapping snake_case keys onto camelCase
 * fields.
 */
package ink.kuke.chat.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a key missing from the input keeps its default instead of failing
 * decoding.
 */
@Serializable
data class SparkRules(
    val timezone: String = "UTC+8",
    val levels: List<SparkLevelRule> = emptyList(),
    @SerialName("grace_missed_days")
    val graceMissedDays: Int = 1,
    @SerialName("relight_cost")
    val relightCost: Int = 100,
    @SerialName("relight_window_days")
    val relightWindowDays: Int = 3,
    @SerialName("relight_cooldown_days")
    val relightCooldownDays: Int = 30,
    val rules: List<String> = emptyList(),
)
