/*
 * Holds one page of PublicCase items and a total, which default to an empty list and zero when
 * absent.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

@Serializable
data class PublicPage(val items: List<PublicCase> = emptyList(), val total: Int = 0)
