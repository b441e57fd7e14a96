/*
 * Decodes a challenge whose missing JSON keys fall back to empty strings or zero.
 */
package ink.kuke.chat.feature.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CcwChallenge(
    val code: String = "",
    @SerialName("comment_url") val commentUrl: String = "",
    @SerialName("expires_in") val expiresIn: Int = 0,
)
