/*
 * Pairs a minimum level with a title; each falls back to its default when missing from input.
 */
package ink.kuke.chat.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LevelTitle(
    @SerialName("min_level") val minLevel: Int = 0,
    val title: String = "",
)
