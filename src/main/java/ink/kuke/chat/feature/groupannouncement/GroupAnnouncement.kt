package ink.kuke.chat.feature.groupannouncement

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 群公告。
 */
@Serializable
data class GroupAnnouncement(
    val id: Long,
    @SerialName("conversation_id") val conversationId: Long = 0,
    @SerialName("author_id") val authorId: Long? = null,
    val author: User? = null,
    @SerialName("author_display_name") val authorDisplayName: String? = null,
    val content: String = "",
    val images: List<AnnouncementImage> = emptyList(),
    val pinned: Boolean = false,
    @SerialName("pinned_at") val pinnedAt: String? = null,
    val popup: Boolean = false,
    @SerialName("require_confirm") val requireConfirm: Boolean = false,
    @SerialName("send_to_new_members") val sendToNewMembers: Boolean = false,
    @SerialName("guide_nickname") val guideNickname: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("edited_at") val editedAt: String? = null,
    @SerialName("confirmed_count") val confirmedCount: Int = 0,
    @SerialName("member_count") val memberCount: Int = 0,
    @SerialName("my_seen") val mySeen: Boolean = false,
    @SerialName("my_confirmed") val myConfirmed: Boolean = false,
) {
    /** 发布人显示名：群内显示名优先，未设置或为空白则用全局名，没有作者时显示已注销用户 */
    val authorName: String
        get() = authorDisplayName?.takeIf { it.isNotBlank() } ?: author?.displayName ?: "已注销用户"
}
