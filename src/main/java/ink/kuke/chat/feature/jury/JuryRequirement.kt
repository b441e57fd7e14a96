/*
 * Serializable, and every field has a default, so input may omit any key.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

@Serializable
data class JuryRequirement(
    val key: String = "",
    val ok: Boolean = false,
    val text: String = "",
    val detail: String? = null,
)
