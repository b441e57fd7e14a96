/*
 * Holds next-tier progress; absent JSON keys decode to null and an empty requirements list.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TierProgress(
    @SerialName("next_tier") val nextTier: String? = null,
    val requirements: List<TierRequirement> = emptyList(),
)
