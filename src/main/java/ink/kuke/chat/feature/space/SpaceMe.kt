/*
 * Serializable model of the current user from /auth/me. SerialName maps the snake_case JSON keys,
 * and every field except id has a default, so missing keys still decode. displayName chooses the
 * text shown for the user.
 */
package ink.kuke.chat.feature.space

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 空间页与侧边抽屉里的「我」（GET /auth/me）。 */
@Serializable
data class SpaceMe(
    val id: Long,
    val username: String = "",
    val nickname: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val bio: String? = null,
    @SerialName("account_level") val accountLevel: Int = 0,
    @SerialName("presence_status") val presenceStatus: String? = null,
    @SerialName("presence_text") val presenceText: String? = null,
    /** 风纪委员徽章；不是风纪委员时为 null。 */
    @SerialName("jury_badge") val juryBadge: String? = null,
) {
    /**
     * Nickname if it is not blank, else username if it is not blank, else 用户 followed by the id.
     * Example: nickname "  ", username "" and id 42 give "用户 42".
     */
    val displayName: String get() = nickname?.takeIf { it.isNotBlank() } ?: username.ifBlank { "用户 $id" }
}
