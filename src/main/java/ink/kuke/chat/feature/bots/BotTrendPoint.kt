/*
 * One dated pair of sent and received counts; missing fields default.
 */
package ink.kuke.chat.feature.bots

import kotlinx.serialization.Serializable

@Serializable
data class BotTrendPoint(
    val date: String = "",
    val sent: Int = 0,
    val received: Int = 0,
)
