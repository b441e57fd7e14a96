package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Consensus parameters of the senior jury. */
@Serializable
data class SeniorRules(
    val seats: Int = 3,
    @SerialName("consensus_votes") val consensusVotes: Int = 2,
    @SerialName("timeout_hours") val timeoutHours: Int = 72,
)
