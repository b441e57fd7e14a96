/*
 * Serializable vote result; the review_id key maps to reviewId, and absent fields default to zero,
 * false or null.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppealVoteResult(
    @SerialName("review_id") val reviewId: Long = 0,
    val settled: Boolean = false,
    val outcome: String? = null,
    val reward: Reward? = null,
)
