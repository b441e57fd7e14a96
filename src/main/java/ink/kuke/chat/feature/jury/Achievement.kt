/*
 * Serializable progress record for one achievement; every field has a default, so missing JSON
 * keys still decode.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Achievement(
    val key: String = "",
    val label: String = "",
    val description: String = "",
    @SerialName("earned_at") val earnedAt: String? = null,
    val current: Int = 0,
    val target: Int = 1,
)
