package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 判例库一条。 */
@Serializable
data class Precedent(
    val id: Long = 0,
    @SerialName("case_id") val caseId: Long = 0,
    val title: String = "",
    val summary: String = "",
    val kind: String = "message",
    val outcome: String = "",
    val category: String? = null,
    @SerialName("category_label") val categoryLabel: String? = null,
    val level: Int? = null,
    val by: String = "senior",
    val mine: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
)
