/*
 * A serializable vote choice whose fields all have defaults, so absent keys decode as empty
 * strings or null.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

@Serializable
data class VoteOption(
    val value: String = "",
    val kind: String = "",
    val label: String = "",
    val hint: String? = null,
    val level: Int? = null,
)
