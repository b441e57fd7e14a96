/*
 * Serializable page of PointItem entries; absent fields decode to zero or an empty list.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

@Serializable
data class PointsPage(
    val total: Int = 0,
    val items: List<PointItem> = emptyList(),
    val count: Int = 0,
)
