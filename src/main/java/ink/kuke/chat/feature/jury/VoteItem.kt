package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 「我的投票」里一条已投记录。 */
@Serializable
data class VoteItem(
    @SerialName("case_id") val caseId: Long = 0,
    val kind: String = "message",
    @SerialName("primary_reason") val primaryReason: String? = null,
    val vote: String = "",
    @SerialName("voted_at") val votedAt: String = "",
    val alias: String? = null,
    val stage: String? = null,
    val outcome: String? = null,
    @SerialName("verdict_source") val verdictSource: String? = null,
    @SerialName("verdict_level") val verdictLevel: Int? = null,
    @SerialName("closed_at") val closedAt: String? = null,
    /** 用户此票与最终裁决是否一致；尚未裁决时为 null。 */
    val agreed: Boolean? = null,
    /** 案件是否被升级或改判。 */
    val overturned: Boolean = false,
    /** true = 质量挑战（测试案件），不是真实案件。 */
    @SerialName("is_quality_check") val isQualityCheck: Boolean = false,
    /** 本案件累计观点总数。 */
    @SerialName("opinion_count") val opinionCount: Int = 0,
    /** 当前用户能否查看此案件的其他陪审团观点。 */
    @SerialName("can_view") val canView: Boolean = true,
)
