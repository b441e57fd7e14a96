/*
 * Serializable tally of yes and no votes, plus the viewer's own vote status.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys absent from the input decode to the defaults: zero, null or false.
 */
@Serializable
data class VoteState(
    val yes: Int = 0,
    val no: Int = 0,
    @SerialName("ends_at") val endsAt: String? = null,
    @SerialName("my_vote") val myVote: String? = null,
    @SerialName("can_vote") val canVote: Boolean = false,
    val quorum: Int = 0,
)
