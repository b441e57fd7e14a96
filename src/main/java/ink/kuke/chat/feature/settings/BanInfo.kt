/*
 * Serializable ban details; the end time comes from the banned_until key, and every field may be
 * absent.
 */
package ink.kuke.chat.feature.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BanInfo(
    val reason: String? = null,
    @SerialName("banned_until") val bannedUntil: String? = null,
    val permanent: Boolean = false,
)
