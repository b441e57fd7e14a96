package ink.kuke.chat.feature.groupannouncement

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 群公告确认名单条目。
 *
 * @property user 关联用户档案，可空（用户已注销时）
 * @property nickname 昵称，非空白时优先于 user.displayName
 */
@Serializable
data class ConfirmationItem(
    val user: User? = null,
    val nickname: String? = null,
    val role: String = "member",
    @SerialName("confirmed_at") val confirmedAt: String? = null,
) {
    /** UI 显示用：nickname 优先，fallback 到 user.displayName，再 fallback "已注销用户"。 */
    val name: String
        get() = nickname?.takeIf { it.isNotBlank() } ?: user?.displayName ?: "已注销用户"
}
