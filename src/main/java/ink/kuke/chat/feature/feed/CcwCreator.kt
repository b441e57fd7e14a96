package ink.kuke.chat.feature.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 创作者主页
 *
 * 聚合：CCW 身份 + 用户资料 + CCW 总关注 / 总点赞 / 作品数。
 */
@Serializable
data class CcwCreator(
    val id: Long,
    val username: String = "",
    val nickname: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    // 用户资料侧
    val bio: String? = null,
    @SerialName("profile_title") val profileTitle: String? = null,
    @SerialName("profile_tagline") val profileTagline: String? = null,
    @SerialName("profile_cover_url") val profileCoverUrl: String? = null,
    // CCW 身份侧
    @SerialName("ccw_name") val ccwName: String? = null,
    @SerialName("ccw_bio") val ccwBio: String? = null,
    @SerialName("ccw_follower_count") val followerCount: Int = 0,
    @SerialName("ccw_like_count") val likeCount: Int? = null,
    @SerialName("ccw_creation_count") val creationCount: Int? = null,
) {
    /** 主页展示名：昵称 > CCW 名 > 用户名。 */
    val displayName: String get() = nickname?.takeIf { it.isNotBlank() }
        ?: ccwName?.takeIf { it.isNotBlank() }
        ?: username.ifBlank { "用户 $id" }

    /** "身份简介"区展示：优先个人签名，其次头衔，再次个人简介，最后 CCW 简介。 */
    val intro: String get() = profileTagline?.takeIf { it.isNotBlank() }
        ?: profileTitle?.takeIf { it.isNotBlank() }
        ?: bio?.takeIf { it.isNotBlank() }
        ?: ccwBio
        ?: ""
}
