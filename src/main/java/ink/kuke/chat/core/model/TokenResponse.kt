/*
 * Holds a token reply whose access token and user both default to null when absent.
 */
package ink.kuke.chat.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenResponse(
    @SerialName("access_token")
    val accessToken: String? = null,
    val user: User? = null,
)
