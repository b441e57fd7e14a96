/*
 * Serializable penalty record: kind defaults to "none", and hours stays null unless given.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

@Serializable
data class ReviewPenalty(
    val kind: String = "none",
    val hours: Int? = null,
)
