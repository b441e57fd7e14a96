/*
 * Decodes a score and pass flag, which default to 0 and false.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

@Serializable
data class ExamLastResult(
    val score: Int = 0,
    val passed: Boolean = false,
)
