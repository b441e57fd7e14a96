/*
 * Serializable page of items plus a total; absent fields decode as an empty list or zero.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

@Serializable
data class AppealMinePage(
    val items: List<AppealMineItem> = emptyList(),
    val total: Int = 0,
)
