/*
 * One serializable points entry: absent fields decode to empty text, zero or null, and snake_case
 * keys map onto caseId and createdAt.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PointItem(
    val kind: String = "",
    val label: String = "",
    val points: Int = 0,
    @SerialName("case_id") val caseId: Long? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
