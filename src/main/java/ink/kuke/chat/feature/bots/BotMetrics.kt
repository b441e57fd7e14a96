/*
 * Holds a bot's message, install, reach and review counters as one serializable value, with its
 * snake_case keys mapped to shorter property names.
 */
package ink.kuke.chat.feature.bots

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills any key missing from the input with zero;
 * ratingAverage defaults to null instead, so an absent average stays distinguishable from 0.0.
 */
@Serializable
data class BotMetrics(
    @SerialName("total_sent_messages") val totalSent: Int = 0,
    @SerialName("total_received_messages") val totalReceived: Int = 0,
    @SerialName("today_sent_messages") val todaySent: Int = 0,
    @SerialName("today_received_messages") val todayReceived: Int = 0,
    @SerialName("active_installs") val activeInstalls: Int = 0,
    @SerialName("disabled_installs") val disabledInstalls: Int = 0,
    @SerialName("installed_groups") val installedGroups: Int = 0,
    @SerialName("total_members_reached") val membersReached: Int = 0,
    @SerialName("review_count") val reviewCount: Int = 0,
    @SerialName("rating_average") val ratingAverage: Double? = null,
    @SerialName("reaction_count") val reactionCount: Int = 0,
)
