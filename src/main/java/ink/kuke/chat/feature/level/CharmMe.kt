/*
 * Serializable pair of a nullable rank and a charm count; an absent rank decodes as null.
 */
package ink.kuke.chat.feature.level

import kotlinx.serialization.Serializable

@Serializable
data class CharmMe(
    val rank: Int? = null,
    val charm: Int = 0
)
