/*
 * Holds a group's details decoded from snake_case JSON, plus a derived display name and approval
 * flag.
 */
package ink.kuke.chat.feature.contacts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so JSON that lacks those keys still decodes.
 */
@Serializable
data class GroupInfo(
    val id: Long,
    val title: String? = null,
    @SerialName("display_title") val displayTitle: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("member_count") val memberCount: Int = 0,
    @SerialName("join_mode") val joinMode: String? = null,
    @SerialName("auto_approve") val autoApprove: Boolean = false,
    @SerialName("join_question") val joinQuestion: String? = null,
    @SerialName("join_request_status") val joinRequestStatus: String? = null,
    val joined: Boolean = false,
    val description: String? = null,
    @SerialName("plus_tier") val plusTier: String = "free",
    @SerialName("plus_expires_at") val plusExpiresAt: String? = null,
) {
    /**
     * Skips null or blank titles; with both blank and id 42 it yields "群聊 42".
     */
    val name: String
        get() = displayTitle?.takeIf { it.isNotBlank() }
            ?: title?.takeIf { it.isNotBlank() }
            ?: "群聊 $id"

    /**
     * True only for the "approval" or "question" modes when autoApprove is off.
     */
    val needsApproval: Boolean
        get() = (joinMode == "approval" || joinMode == "question") && !autoApprove
}
