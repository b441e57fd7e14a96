/*
 * Holds a jury exam's availability, pass state, attempt counts and scores, decoded from snake_case
 * JSON keys through kotlinx.serialization.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to false, zero or null instead of
 * failing.
 */
@Serializable
data class JuryExamSummary(
  val available: Boolean = false,
  val passed: Boolean = false,
  @SerialName("attempts_used") val attemptsUsed: Int = 0,
  @SerialName("attempts_max") val attemptsMax: Int = 0,
  @SerialName("next_attempt_at") val nextAttemptAt: String? = null,
  @SerialName("last_score") val lastScore: Int? = null,
  @SerialName("pass_score") val passScore: Int = 0,
  val total: Int = 0,
)
