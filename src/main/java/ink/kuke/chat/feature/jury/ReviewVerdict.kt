/*
 * Serializable verdict: closedAt is serialized under the name "closed_at", and outcome defaults to
 * "clean".
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReviewVerdict(
    val outcome: String = "clean",
    val source: String? = null,
    @SerialName("closed_at") val closedAt: String? = null,
)
