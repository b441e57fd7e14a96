/*
 * Decodes one page of vote items and a total; missing keys give an empty list and zero.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

@Serializable
data class VotesPage(
    val items: List<VoteItem> = emptyList(),
    val total: Int = 0,
)
