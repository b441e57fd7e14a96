/*
 * Holds one intimacy level's number, name and threshold, decoded with kotlinx.serialization.
 */
package ink.kuke.chat.feature.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IntimacyLevelView(
    val level: Int = 0,
    val name: String = "",
    val threshold: Int = 0,
    @SerialName("next_level") val nextLevel: Int? = null,
    @SerialName("next_name") val nextName: String? = null,
    @SerialName("next_threshold") val nextThreshold: Int? = null,
)
