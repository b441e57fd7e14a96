/*
 * Holds one jury case decoded by kotlinx.serialization, with @SerialName mapping the server's
 * snake_case JSON keys onto camelCase properties; the nested report, message, post, vote, verdict
 * and precedent types are decoded along with it.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every property has a default, so decoding still succeeds when the server leaves a key out:
 * missing content_available or opinions_enabled read as true, missing lists become empty, and
 * missing nested objects become null.
 */
@Serializable
data class JuryCase(
    @SerialName("case_id") val caseId: Long = 0,
    val kind: String = "message",
    val reasons: List<ReasonCount> = listOf(),
    @SerialName("report_count") val reportCount: Int = 0,
    val messages: List<CaseMessage> = listOf(),
    val post: CasePost? = null,
    @SerialName("assigned_at") val assignedAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("suggested_category") val suggestedCategory: String? = null,
    @SerialName("case_origin") val caseOrigin: String? = null,
    @SerialName("content_available") val contentAvailable: Boolean = true,
    @SerialName("my_vote") val myVote: MyVote? = null,
    val stage: String? = null,
    @SerialName("votes_cast") val votesCast: Int = 0,
    /** Raw vote counts as sent by the server. */
    val tally: JsonObject? = null,
    val verdict: Verdict? = null,
    @SerialName("is_quality_check") val isQualityCheck: Boolean = false,
    @SerialName("opinions_enabled") val opinionsEnabled: Boolean = true,
    @SerialName("opinion_count") val opinionCount: Int = 0,
    @SerialName("public_case_id") val publicCaseId: Long? = null,
    val precedent: CasePrecedentRef? = null,
    @SerialName("can_mark_precedent") val canMarkPrecedent: Boolean = false,
)
