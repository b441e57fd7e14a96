/*
 * Serializable record for one intimacy source; every field has a default, so absent fields still
 * decode.
 */
package ink.kuke.chat.feature.user

import kotlinx.serialization.Serializable

@Serializable
data class IntimacySource(
    val key: String = "",
    val label: String = "",
    val cap: Int? = null,
    val detail: String = ""
)
