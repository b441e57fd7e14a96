package ink.kuke.chat.feature.teamup

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The current teamup season (`/teamup/event/current`): its title and blurb and when sign-up ends.
 * The countdown prefers [endsAt]; [secondsRemaining] is the server's count when no end is given.
 */
@Serializable
data class TeamupEvent(
    val id: Long = 0,
    val title: String = "",
    val description: String? = null,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("ends_at") val endsAt: String? = null,
    @SerialName("seconds_remaining") val secondsRemaining: Long? = null,
)
