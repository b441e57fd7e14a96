/*
 * One serializable page of precedents; missing fields decode as an empty items list and a total of
 * zero.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

@Serializable
data class PrecedentPage(
    val items: List<Precedent> = emptyList(),
    val total: Int = 0,
)
