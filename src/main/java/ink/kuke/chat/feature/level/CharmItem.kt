/*
 * Serializable entry of a rank, an optional user and a charm count, each defaulted when absent
 * from input.
 */
package ink.kuke.chat.feature.level

import ink.kuke.chat.core.model.User
import kotlinx.serialization.Serializable

@Serializable
data class CharmItem(
    val rank: Int = 0,
    val user: User? = null,
    val charm: Int = 0
)
