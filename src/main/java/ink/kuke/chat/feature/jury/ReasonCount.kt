/*
 * Pairs a reason with a count, and both fall back to defaults when missing from the serialized
 * input.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

@Serializable
data class ReasonCount(val reason: String = "", val count: Int = 0)
