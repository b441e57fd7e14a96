/*
 * Holds one violation record decoded with kotlinx.serialization, with snake_case JSON keys mapped
 * onto camelCase properties through SerialName.
 */
package ink.kuke.chat.feature.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding, because every other property has a default: an absent key
 * yields an empty string, zero, false, null, or texts such as active or none. Timestamps like
 * createdAt stay raw strings, and nothing here parses them.
 */
@Serializable
data class Violation(
    val id: Long,
    @SerialName("category_label") val categoryLabel: String = "",
    val level: Int = 0,
    val points: Int = 0,
    val source: String = "",
    @SerialName("target_type") val targetType: String? = null,
    val summary: String? = null,
    val status: String = "active",
    @SerialName("penalty_kind") val penaltyKind: String = "none",
    @SerialName("penalty_ends_at") val penaltyEndsAt: String? = null,
    @SerialName("penalty_permanent") val penaltyPermanent: Boolean = false,
    @SerialName("under_review") val underReview: Boolean = false,
    @SerialName("appeal_status") val appealStatus: String = "none",
    @SerialName("appeal_note") val appealNote: String? = null,
    @SerialName("appeal_result") val appealResult: String? = null,
    @SerialName("can_appeal") val canAppeal: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("expires_at") val expiresAt: String? = null
)
