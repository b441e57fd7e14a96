/*
 * Holds one answer record for kotlinx.serialization; every field has a default, so any key may be
 * absent.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key category_label maps to categoryLabel.
 */
@Serializable
data class StandardAnswer(
    val outcome: String = "",
    val level: Int? = null,
    @SerialName("category_label") val categoryLabel: String? = null,
    val explanation: String? = null,
)
