/*
 * Serializable data for one practice question: reason counts, messages and an optional post.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks any key still decodes.
 */
@Serializable
data class PracticeQuestion(
    @SerialName("question_id") val questionId: Long = 0,
    val kind: String = "message",
    val reasons: List<ReasonCount> = emptyList(),
    val messages: List<CaseMessage> = emptyList(),
    val post: CasePost? = null,
    val verified: Boolean = false,
    @SerialName("answered_before") val answeredBefore: Boolean = false,
)
