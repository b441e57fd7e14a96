/*
 * Holds one report record decoded by kotlinx.serialization from JSON with snake_case keys; it has
 * no logic of its own.
 */
package ink.kuke.chat.feature.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding; any other absent field takes its default, so a missing
 * reason or target type becomes an empty string and canReconsider becomes false.
 */
@Serializable
data class ReportItem(
    val id: Long,
    @SerialName("target_type") val targetType: String = "",
    val reason: String = "",
    val description: String? = null,
    val details: String? = null,
    val status: String? = null,
    @SerialName("review_note") val reviewNote: String? = null,
    @SerialName("reviewed_at") val reviewedAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("result_title") val resultTitle: String? = null,
    @SerialName("result_text") val resultText: String? = null,
    @SerialName("can_reconsider") val canReconsider: Boolean = false,
    @SerialName("reconsider_status") val reconsiderStatus: String? = null,
)
