/*
 * Models one chat message decoded from JSON, adding a recall flag and a fallback chain for the
 * sender's name.
 */
package ink.kuke.chat.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Fields other than id and conversation_id have defaults, so JSON lacking them still decodes.
 */
@Serializable
data class Message(
    val id: Long,
    @SerialName("conversation_id")
    val conversationId: Long,
    @SerialName("sender_id")
    val senderId: Long? = null,
    val sender: User? = null,
    @SerialName("sender_display_name")
    val senderDisplayName: String? = null,
    @SerialName("sender_title")
    val senderTitle: String? = null,
    @SerialName("sender_level")
    val senderLevel: Int? = null,
    val type: String = "text",
    val content: String = "",
    val metadata: JsonObject? = null,
    @SerialName("created_at")
    val createdAt: String = "",
    @SerialName("recalled_at")
    val recalledAt: String? = null,
    val reactions: List<Reaction> = emptyList(),
    val featured: Boolean = false,
    @SerialName("client_nonce")
    val clientNonce: String? = null,
    /** 语音消息的转写文字 */
    @SerialName("voice_transcript")
    val voiceTranscript: String? = null
) {
    /**
     * Any non-null recalled_at, even an empty one, counts as recalled.
     */
    val isRecalled: Boolean get() = recalledAt != null

    /**
     * Tries a non-blank display name, then sender.displayName, then senderId; a blank name with no
     * sender and no id gives "用户 0".
     */
    val senderName: String?
        get() = senderDisplayName?.takeIf { it.isNotBlank() }
            ?: (if (sender != null) sender.displayName else "用户 ${senderId ?: 0L}")
}
