/*
 * Models one file record in a group conversation, decoded from JSON by kotlinx.serialization.
 */
package ink.kuke.chat.feature.groupplus

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required. Every other property has a default, so a payload carrying just an id still
 * decodes. The SerialName annotations map the snake_case JSON keys onto the camelCase properties.
 */
@Serializable
data class GroupFile(
    val id: Long,
    @SerialName("conversation_id") val conversationId: Long = 0,
    val name: String = "file",
    val size: Long = 0,
    @SerialName("content_type") val contentType: String? = null,
    val uploader: PlusUploader? = null,
    @SerialName("uploader_id") val uploaderId: Long? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("expires_at") val expiresAt: String? = null,
    val permanent: Boolean = false,
    val expired: Boolean = false,
    @SerialName("message_id") val messageId: Long? = null,
    @SerialName("download_path") val downloadPath: String? = null,
    val temporary: Boolean = false,
    @SerialName("folder_id") val folderId: Long? = null,
    @SerialName("folder_name") val folderName: String? = null,
)
