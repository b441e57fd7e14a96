/*
 * Plain serializable value: reason, optional until text, and message.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization accepts input missing any key.
 */
@Serializable
data class JuryRestriction(
    val reason: String = "",
    val until: String? = null,
    val message: String = "",
)
