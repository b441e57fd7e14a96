/*
 * Decodes one appeal review entry from JSON using kotlinx.serialization, mapping snake_case keys
 * to properties.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes: reviewId becomes 0 and the
 * nullable vote and settlement fields become null.
 */
@Serializable
data class AppealMineItem(
    @SerialName("review_id") val reviewId: Long = 0,
    val type: String = "appeal",
    val kind: String = "message",
    val source: String = "",
    @SerialName("category_label") val categoryLabel: String? = null,
    val level: Int? = null,
    val penalty: ReviewPenalty? = null,
    @SerialName("my_vote") val myVote: String? = null,
    @SerialName("voted_at") val votedAt: String? = null,
    val outcome: String? = null,
    @SerialName("settled_at") val settledAt: String? = null,
)
