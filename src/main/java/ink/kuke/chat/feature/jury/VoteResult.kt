/*
 * A serializable vote outcome; the keys case_id and case fill caseId and detail, and absent keys
 * decode as 0, false or null.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VoteResult(
    @SerialName("case_id") val caseId: Long = 0,
    val settled: Boolean = false,
    @SerialName("case") val detail: JuryCase? = null,
    val reward: Reward? = null,
)
