package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 判例详情;未下发的字段取默认值。
@Serializable
data class PrecedentDetail(
    val id: Long = 0,
    @SerialName("case_id") val caseId: Long = 0,
    val title: String = "",
    val summary: String = "",
    val kind: String = "message",
    val outcome: String = "",
    @SerialName("category_label") val categoryLabel: String? = null,
    val level: Int? = null,
    val by: String = "senior",
    val mine: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
    val content: PublicContent? = null,
    @SerialName("content_hidden_reason") val contentHiddenReason: String? = null,
    val case: PrecedentCaseContent? = null,
)
