package ink.kuke.chat.feature.space

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 公告回应：单个 emoji 的聚合。`reactedByMe` 表示当前用户是否已回应。
 */
@Serializable
internal data class AnnReaction(
    val emoji: String,
    val count: Int = 0,
    @SerialName("reacted_by_me") val reactedByMe: Boolean = false,
)
