package ink.kuke.chat.feature.teamup

import kotlinx.serialization.Serializable

// ════════════════════════════════════════════════════════════════════
// 数据模型
// ════════════════════════════════════════════════════════════════════

/**
 * 组队作者信息。
 */
@Serializable
data class TeamupAuthor(
    val id: Long = 0L,
    val username: String = "",
    val nickname: String? = null,
    @kotlinx.serialization.SerialName("avatar_url") val avatarUrl: String? = null,
    @kotlinx.serialization.SerialName("account_level") val accountLevel: Int = 0,
    @kotlinx.serialization.SerialName("ccw_student_oid") val ccwStudentOid: String? = null,
    @kotlinx.serialization.SerialName("ccw_name") val ccwName: String? = null,
    @kotlinx.serialization.SerialName("ccw_bio") val ccwBio: String? = null,
    @kotlinx.serialization.SerialName("ccw_following_count") val ccwFollowing: Int? = null,
    @kotlinx.serialization.SerialName("ccw_follower_count") val ccwFollowers: Int? = null,
    @kotlinx.serialization.SerialName("ccw_like_count") val ccwLikes: Int? = null,
    @kotlinx.serialization.SerialName("ccw_creation_count") val ccwCreations: Int? = null,
    @kotlinx.serialization.SerialName("ccw_view_count") val ccwViews: Int? = null,
    @kotlinx.serialization.SerialName("ccw_favorite_count") val ccwFavorites: Int? = null,
) {
    // 优先昵称,其次用户名,都为空白时显示 "用户 <id>"
    val displayName: String get() = nickname?.takeIf { it.isNotBlank() } ?: username.ifBlank { "用户 $id" }
}
