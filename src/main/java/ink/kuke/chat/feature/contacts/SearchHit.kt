/*
 * Serializable search result: a message plus an optional snippet, null when absent.
 */
package ink.kuke.chat.feature.contacts

import ink.kuke.chat.core.model.Message
import kotlinx.serialization.Serializable

@Serializable
data class SearchHit(
    val message: Message,
    val snippet: String? = null,
)
