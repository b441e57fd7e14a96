/*
 * Holds a serializable friend bond list with an enabled flag, a daily cap and a total count.
 */
package ink.kuke.chat.feature.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FriendBondList(
    val enabled: Boolean = false,
    @SerialName("daily_cap") val dailyCap: Int = 40,
    val items: List<FriendBond> = emptyList(),
    val total: Int = 0,
)
