package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 一条评论树节点（顶层带 [replies]）。 */
@Serializable
data class Opinion(
    val id: Long = 0,
    @SerialName("parent_id") val parentId: Long? = null,
    val alias: String = "",
    val tier: String? = null,
    val vote: String? = null,
    val content: String? = null,
    val state: String = "visible",
    @SerialName("is_note") val isNote: Boolean = false,
    val mine: Boolean = false,
    @SerialName("like_count") val likeCount: Int = 0,
    val liked: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
    /** 楼中楼子评回复给谁。 */
    @SerialName("reply_to_alias") val replyToAlias: String? = null,
    val replies: List<Opinion> = emptyList(),
)
