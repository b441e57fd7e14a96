/*
 * Models a practice response: the next question, today's remaining and limit counts, reset time,
 * stats and round.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as null or zero.
 */
@Serializable
data class PracticeNext(
    val question: PracticeQuestion? = null,
    @SerialName("left_today") val leftToday: Int = 0,
    @SerialName("daily_limit") val dailyLimit: Int = 0,
    @SerialName("resets_at") val resetsAt: String? = null,
    val stats: PracticeStats? = null,
    val round: PracticeRound? = null,
)
