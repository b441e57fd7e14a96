/*
 * Holds one appeal or reconsideration case decoded from JSON, with snake_case keys mapped through
 * SerialName and defaults filling any field the payload leaves out.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Appeal-only and reconsider-only fields sit side by side as nullable values, so a single shape
 * decodes either case; seats defaults to 3 and votesCast to 0.
 */
@Serializable
data class AppealReview(
    @SerialName("review_id") val reviewId: Long = 0,
    val type: String = "appeal",            // 'appeal' / 'reconsider'
    val kind: String = "message",
    val source: String = "",
    val category: String? = null,
    @SerialName("category_label") val categoryLabel: String? = null,
    val level: Int? = null,
    val penalty: ReviewPenalty? = null,
    val messages: List<CaseMessage> = emptyList(),
    val post: CasePost? = null,
    val content: ReviewContent? = null,
    val origin: ReviewOrigin? = null,
    // type = 'appeal'：你的上诉词
    @SerialName("appeal_text") val appealText: String? = null,
    @SerialName("appealed_at") val appealedAt: String? = null,
    // type = 'reconsider'：原判 + 你的申请上诉词
    val verdict: ReviewVerdict? = null,
    @SerialName("reconsider_text") val reconsiderText: String? = null,
    @SerialName("requested_at") val requestedAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    val seats: Int = 3,
    @SerialName("votes_cast") val votesCast: Int = 0,
) {
    /**
     * Any type other than exactly "reconsider" reads as false, including the default "appeal" and
     * unknown or differently cased values.
     */
    val reconsider: Boolean get() = type == "reconsider"
}
