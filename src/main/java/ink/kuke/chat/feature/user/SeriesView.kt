/*
 * Holds a series' visibility and progress state, including its per-level entries, as a
 * serializable value.
 */
package ink.kuke.chat.feature.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding skip absent keys, and two properties map to snake_case names.
 */
@Serializable
data class SeriesView(
    val key: String = "",
    val hidden: Boolean = false,
    val revealed: Boolean = true,
    val name: String? = null,
    val condition: String? = null,
    val icon: String = "",
    val current: Int? = null,
    val level: Int = 0,
    @SerialName("max_level") val maxLevel: Int = 0,
    @SerialName("next_threshold") val nextThreshold: Int? = null,
    val levels: List<SeriesLevelView> = emptyList(),
)
