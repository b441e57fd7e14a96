package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * 公开判例库的一条。`content` 可能为空，此时可参考 `content_hidden_reason`。
 * `tally`（投票分解）保留为原始 [JsonObject]。
 */
@Serializable
data class PublicCase(
    @SerialName("case_id") val caseId: Long = 0,
    val kind: String = "message",
    val reasons: List<ReasonCount> = emptyList(),
    @SerialName("report_count") val reportCount: Int = 0,
    val outcome: String = "",
    val category: String? = null,
    @SerialName("category_label") val categoryLabel: String? = null,
    val level: Int? = null,
    val source: String = "",
    val tally: JsonObject? = null,
    val votes: Int = 0,
    @SerialName("closed_at") val closedAt: String? = null,
    val hours: Double? = null,
    val overturned: Boolean = false,
    @SerialName("has_content") val hasContent: Boolean = false,
    val content: PublicContent? = null,
    @SerialName("content_hidden_reason") val contentHiddenReason: String? = null,
    @SerialName("overturn_note") val overturnNote: String? = null,
    @SerialName("case_origin") val caseOrigin: String? = null,
    @SerialName("precedent_id") val precedentId: Long? = null,
)
