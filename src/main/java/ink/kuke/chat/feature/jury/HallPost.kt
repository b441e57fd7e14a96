package ink.kuke.chat.feature.jury

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 评审大厅的帖子。
 */
@Serializable
data class HallPost(
    val id: Long = 0L,
    val kind: String = "discussion",
    val title: String = "",
    val content: String? = null,
    val status: String = "open",
    val pinned: Boolean = false,
    val author: User? = null,
    @SerialName("author_tier") val authorTier: String? = null,
    val vote: VoteState? = null,
    @SerialName("admin_note") val adminNote: String? = null,
    @SerialName("comment_count") val commentCount: Int = 0,
    @SerialName("can_comment") val canComment: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
    /** 公开可见性，默认 visible。 */
    val state: String = "visible",
    /** content 是否被截断。 */
    @SerialName("content_truncated") val contentTruncated: Boolean = false,
    val mine: Boolean = false,
    @SerialName("can_edit") val canEdit: Boolean = false,
    @SerialName("can_delete") val canDelete: Boolean = false,
    /** 当前用户是否已举报过本帖。 */
    val reported: Boolean = false,
)
