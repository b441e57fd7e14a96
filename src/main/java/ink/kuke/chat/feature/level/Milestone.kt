/*
 * Pairs a level with a days value; both default to zero, so missing keys still decode.
 */
package ink.kuke.chat.feature.level

import kotlinx.serialization.Serializable

@Serializable
data class Milestone(val level: Int = 0, val days: Double = 0.0)
