package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 陪审团面板中的一个案件。
 *
 * [kind] 默认为 "message"，载荷放在 [messages] 或 [post] 中；
 * [origin] 是本案的来源，[panel] 是本案的进度。
 * 所有字段都有默认值，缺键时也能解析。
 */
@Serializable
data class PanelCase(
    @SerialName("case_id") val caseId: Long = 0L,
    val kind: String = "message",
    val reasons: List<ReasonCount> = emptyList(),
    @SerialName("report_count") val reportCount: Int = 0,
    val messages: List<CaseMessage> = emptyList(),
    val post: CasePost? = null,
    @SerialName("assigned_at") val assignedAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("suggested_category") val suggestedCategory: String? = null,
    /** 案件来源类别；可能没有此键，故可空。 */
    @SerialName("case_origin") val caseOrigin: String? = null,
    val origin: PanelOrigin = PanelOrigin(),
    val panel: PanelProgress = PanelProgress(),
) {
    /** 转成统一的 [JuryCase]（保留 caseOrigin），其余字段取默认值。 */
    fun asCase(): JuryCase = JuryCase(
        caseId = caseId,
        kind = kind,
        reasons = reasons,
        reportCount = reportCount,
        messages = messages,
        post = post,
        assignedAt = assignedAt,
        expiresAt = expiresAt,
        suggestedCategory = suggestedCategory,
        caseOrigin = caseOrigin,
    )
}
