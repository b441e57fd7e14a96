/*
 * Wraps a list of IntimacyItem rows together with an enabled flag.
 */
package ink.kuke.chat.feature.level

import kotlinx.serialization.Serializable

@Serializable
data class IntimacyList(
    val enabled: Boolean = false,
    val items: List<IntimacyItem> = emptyList(),
)
