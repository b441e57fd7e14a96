package ink.kuke.chat.feature.bots

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 仪表板项 */
@Serializable
data class BotDashInstall(
    @SerialName("conversation_id") val conversationId: Long = 0,
    val title: String = "",
    val enabled: Boolean = true,
    @SerialName("sent_messages") val sentMessages: Int = 0,
    @SerialName("received_messages") val receivedMessages: Int = 0,
    @SerialName("member_count") val memberCount: Int = 0,
)
