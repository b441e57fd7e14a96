package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 陪审历史条目。
 */
@Serializable
data class HistoryItem(
    @SerialName("case_id") val caseId: Long = 0,
    val kind: String = "message",
    val vote: String? = null,
    @SerialName("voted_at") val votedAt: String? = null,
    val agreed: Boolean? = null,
    val outcome: String? = null,
)
