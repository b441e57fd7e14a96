/*
 * Holds jury settings as an immutable value that kotlinx.serialization reads and writes under the
 * snake_case keys from SerialName; any key missing from the input takes the default shown.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nothing validates values on construction, so zero or negative Ints are accepted as given. Only
 * maxBanHours is nullable, and it defaults to null.
 */
@Serializable
data class JuryRules(
    @SerialName("seats_per_case") val seatsPerCase: Int = 5,
    @SerialName("quick_consensus_votes") val quickConsensusVotes: Int = 3,
    @SerialName("full_consensus_votes") val fullConsensusVotes: Int = 4,
    @SerialName("timeout_hours") val timeoutHours: Int = 72,
    @SerialName("assignment_ttl_hours") val assignmentTtlHours: Int = 24,
    @SerialName("daily_votes") val dailyVotes: Int = 30,
    @SerialName("term_days") val termDays: Int = 30,
    @SerialName("context_near") val contextNear: Int = 3,
    @SerialName("content_retention_days") val contentRetentionDays: Int = 30,
    @SerialName("publish_delay_hours") val publishDelayHours: Int = 72,
    @SerialName("max_ban_hours") val maxBanHours: Int? = null,
)
