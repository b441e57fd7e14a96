/*
 * Serializable join request; a missing conversation_id decodes as 0 and a missing status as
 * "pending".
 */
package ink.kuke.chat.feature.contacts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupJoinRequest(
    val id: Long,
    @SerialName("conversation_id") val conversationId: Long = 0L,
    val status: String = "pending",
)
