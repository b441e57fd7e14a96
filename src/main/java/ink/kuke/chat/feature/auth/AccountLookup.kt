/*
 * Decoded lookup reply saying whether an account exists and is ccw_bound; absent keys read false.
 */
package ink.kuke.chat.feature.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AccountLookup(
    val exists: Boolean = false,
    @SerialName("ccw_bound") val ccwBound: Boolean = false,
)
