/*
 * Holds one exam attempt's outcome as decoded with kotlinx.serialization, with snake_case keys
 * mapped to properties.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so keys missing from the input decode to zero, false, an empty list
 * or null.
 */
@Serializable
data class ExamResult(
    val score: Int = 0,
    val total: Int = 0,
    @SerialName("pass_score") val passScore: Int = 0,
    val passed: Boolean = false,
    val results: List<ExamQuestionResult> = emptyList(),
    @SerialName("attempts_left") val attemptsLeft: Int = 0,
    @SerialName("next_attempt_at") val nextAttemptAt: String? = null,
)
