package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

/**
 * Counters for jury practice: how many questions were answered and how many
 * of those were answered correctly. Both default to zero.
 */
@Serializable
data class PracticeStats(
    val answered: Int = 0,
    val correct: Int = 0,
)
