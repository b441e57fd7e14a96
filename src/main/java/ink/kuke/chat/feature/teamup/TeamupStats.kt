/*
 * Team-up counts decoded by kotlinx.serialization from snake_case JSON keys; any key missing from
 * the input leaves its count at 0.
 */
package ink.kuke.chat.feature.teamup

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TeamupStats(
    @SerialName("profile_count") val profileCount: Int = 0,
    @SerialName("recruiting_count") val recruitingCount: Int = 0,
    @SerialName("total_profile_count") val totalProfileCount: Int = 0,
    @SerialName("total_recruiting_count") val totalRecruitingCount: Int = 0,
)
