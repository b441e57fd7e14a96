/*
 * Holds an exam attempt decoded from snake_case JSON, and every field's default lets a missing key
 * still decode.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExamAttempt(
    @SerialName("attempt_id") val attemptId: Long = 0,
    @SerialName("expires_at") val expiresAt: String? = null,
    val questions: List<ExamQuestion> = emptyList(),
)
