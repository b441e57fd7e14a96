/*
 * Serializable panel state with a seat count (default three), votes cast and optional expiry, read
 * from snake_case keys.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PanelProgress(
    val seats: Int = 3,
    @SerialName("votes_cast") val votesCast: Int = 0,
    @SerialName("expires_at") val expiresAt: String? = null,
)
