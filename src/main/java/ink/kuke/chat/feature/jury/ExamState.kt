/*
 * Holds a jury exam's status as decoded by kotlinx.serialization, mapping snake_case keys onto
 * camelCase properties.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode as false, zero or null
 * instead of failing.
 */
@Serializable
data class ExamState(
    val available: Boolean = false,
    val eligible: Boolean = false,
    val passed: Boolean = false,
    val total: Int = 0,
    @SerialName("pass_score") val passScore: Int = 0,
    @SerialName("time_limit_minutes") val timeLimitMinutes: Int = 0,
    @SerialName("attempts_used") val attemptsUsed: Int = 0,
    @SerialName("attempts_max") val attemptsMax: Int = 0,
    @SerialName("next_attempt_at") val nextAttemptAt: String? = null,
    @SerialName("last_result") val lastResult: ExamLastResult? = null,
    val active: ExamAttempt? = null,
)
