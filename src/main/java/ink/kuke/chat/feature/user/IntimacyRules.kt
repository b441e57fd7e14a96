/*
 * Holds intimacy settings; absent keys decode as disabled, a daily_cap of 40 and no sources.
 */
package ink.kuke.chat.feature.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IntimacyRules(
    val enabled: Boolean = false,
    @SerialName("daily_cap") val dailyCap: Int = 40,
    val sources: List<IntimacySource> = emptyList(),
)
