/*
 * Serializable pair of counts, total and done, both defaulting to zero.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

@Serializable
data class PracticeRound(
    val total: Int = 0,
    val done: Int = 0,
)
