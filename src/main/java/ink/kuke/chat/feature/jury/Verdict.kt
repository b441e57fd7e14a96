/*
 * Carries one jury verdict decoded from JSON, where snake_case keys map to camelCase properties
 * through SerialName.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes.
 */
@Serializable
data class Verdict(
    val outcome: String = "",
    val source: String = "",
    val category: String? = null,
    @SerialName("category_label") val categoryLabel: String? = null,
    val level: Int? = null,
    @SerialName("closed_at") val closedAt: String? = null,
    val hours: Double? = null,
    val overturned: Boolean = false,
    @SerialName("overturn_note") val overturnNote: String? = null,
    val explanation: String? = null,
)
