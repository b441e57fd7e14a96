package ink.kuke.chat.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * 用户与信息模型。
 *
 * ```json
 * {
 *   "id": 14, "username": "Alice", "nickname": "小爱",
 *   "avatar_url": "https://...", "bio": "..."
 * }
 * ```
 */
@Serializable
data class User(
    val id: Long,
    val username: String = "",
    val nickname: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val bio: String? = null,
    @SerialName("is_bot") val isBot: Boolean = false,
    @SerialName("account_level") val accountLevel: Int = 0,
    @SerialName("presence_status") val presenceStatus: String? = null,
    @SerialName("presence_text") val presenceText: String? = null,
    @SerialName("profile_status") val profileStatus: String? = null,
    @SerialName("jury_badge") val juryBadge: String? = null,
    @SerialName("is_birthday_today") val isBirthdayToday: Boolean = false,
    val cosmetics: JsonObject? = null,
) {
    /**
     * 用于展示的名称。
     *
     * nickname 非空白时优先使用，否则回退到 username；
     * username 也为空白时，返回 "用户 <id>"。
     */
    val displayName: String get() = nickname?.takeIf { it.isNotBlank() } ?: username.ifBlank { "用户 $id" }
}
