/*
 * Serializable page of search hits; a missing items list decodes as empty.
 */
package ink.kuke.chat.feature.contacts

import kotlinx.serialization.Serializable

@Serializable
internal data class SearchPage(
    val items: List<SearchHit> = emptyList(),
)
