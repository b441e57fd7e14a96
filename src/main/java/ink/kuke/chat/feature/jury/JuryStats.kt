package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 陪审团 / 评选统计。
 *
 * 其中 [agreementRate] 可为 null；[votesTotal] / [votesSettled] 等计数为非空 Int，缺省为 0。
 */
@Serializable
data class JuryStats(
    @SerialName("votes_total") val votesTotal: Int = 0,
    @SerialName("votes_settled") val votesSettled: Int = 0,
    @SerialName("votes_agreed") val votesAgreed: Int = 0,
    @SerialName("agreement_rate") val agreementRate: Double? = null,
    @SerialName("golden_total") val goldenTotal: Int = 0,
    @SerialName("golden_correct") val goldenCorrect: Int = 0,
)
