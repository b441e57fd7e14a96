/*
 * Serializable practice-answer result whose fields all have defaults when absent; stats stays null
 * unless it is sent.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PracticeAnswer(
    val correct: Boolean = false,
    val answer: StandardAnswer = StandardAnswer(),
    @SerialName("left_today") val leftToday: Int = 0,
    val stats: PracticeStats? = null,
)
