/*
 * Serializable id-and-title reference with a mine flag; absent keys take defaults.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

@Serializable
data class CasePrecedentRef(
    val id: Long = 0,
    val title: String = "",
    val mine: Boolean = false,
)
