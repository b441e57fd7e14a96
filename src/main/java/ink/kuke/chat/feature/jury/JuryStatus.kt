/*
 * Holds one juror application and status response decoded with kotlinx.serialization, where
 * snake_case JSON keys map through SerialName and every field has a default, so a response missing
 * a key still decodes. The derived flags are getters with no backing field, so they are not
 * serialized; they are recomputed on each read from the raw status string, the tier and the vote
 * total.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The application/juror status payload. */
@Serializable
data class JuryStatus(
    val status: String = "none",
    val eligible: Boolean = false,
    val requirements: List<JuryRequirement> = emptyList(),
    @SerialName("term_ends_at") val termEndsAt: String? = null,
    @SerialName("review_note") val reviewNote: String? = null,
    val stats: JuryStats? = null,
    @SerialName("daily_limit") val dailyLimit: Int = 0,
    @SerialName("voted_today") val votedToday: Int = 0,
    @SerialName("daily_resets_at") val dailyResetsAt: String? = null,
    @SerialName("recuse_resets_at") val recuseResetsAt: String? = null,
    val tier: String? = null,
    @SerialName("available_cases") val availableCases: Int? = null,
    val restriction: JuryRestriction? = null,
    val senior: SeniorQueue? = null,
    val exam: JuryExamSummary? = null,
    @SerialName("exam_required") val examRequired: Boolean = false,
    val points: Int = 0,
    @SerialName("tier_progress") val tierProgress: TierProgress? = null,
    @SerialName("badge_visible") val badgeVisible: Boolean = false,
    val warnings: List<JuryWarning> = emptyList(),
    @SerialName("cooldown_until") val cooldownUntil: String? = null,
    @SerialName("recuse_left_today") val recuseLeftToday: Int? = null,
) {
    /** Active juror. */
    val isJuror: Boolean get() = status == "active"
    /** Has been a juror before (incl. lapsed) or has cast votes. */
    val everJuror: Boolean get() = status in setOf("active", "expired", "suspended", "retired") || (stats?.votesTotal ?: 0) > 0
    /** May (re)submit an application. */
    val canApply: Boolean get() = status in setOf("none", "rejected", "expired", "retired")
    /**
     * Both conditions must hold, so a tier of "senior" with status "expired" gives false, and an
     * active juror whose tier is null also gives false.
     */
    val isSenior: Boolean get() = isJuror && tier == "senior"
}
