package ink.kuke.chat.feature.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 当前用户的个人资料。
 *
 * 昵称/头像用于展示，bio是个人介绍：
 * - [profileStatus]：个性状态短句；
 * - [profileInterests]：兴趣/爱好。
 *
 * 个人首页另有形象字段：[profileTitle]头衔 / [profileTagline]个人简介小段 /
 * [profileLocation]所在地 / [profileLayout]布局 / [profileCardStyle]卡片风格 /
 * [profileAccentColor]强调色 / [profileCoverUrl]封面图。
 * 各字段均可选。
 *
 * [pokeAction]/[pokeSuffix]：戳一戳时在聊天中展示的动作与后缀。
 *
 * [presenceStatus]/[presenceText]：显式在线状态/文案。
 */
@Serializable
data class MyProfile(
    val id: Long,
    val username: String = "",
    val nickname: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val bio: String? = null,
    @SerialName("profile_title") val profileTitle: String? = null,
    @SerialName("profile_tagline") val profileTagline: String? = null,
    @SerialName("profile_status") val profileStatus: String? = null,
    @SerialName("profile_location") val profileLocation: String? = null,
    @SerialName("profile_interests") val profileInterests: String? = null,
    @SerialName("profile_layout") val profileLayout: String? = null,
    @SerialName("profile_card_style") val profileCardStyle: String? = null,
    @SerialName("profile_accent_color") val profileAccentColor: String? = null,
    @SerialName("profile_cover_url") val profileCoverUrl: String? = null,
    /** 待审核的个人首页封面。 */
    @SerialName("profile_cover_pending_url") val profileCoverPendingUrl: String? = null,
    @SerialName("share_typing") val shareTyping: Boolean = true,
    @SerialName("presence_status") val presenceStatus: String? = null,
    @SerialName("presence_text") val presenceText: String? = null,
    @SerialName("poke_action") val pokeAction: String? = null,
    @SerialName("poke_suffix") val pokeSuffix: String? = null,
    /** 创创岛（ccw.site）档案 OID。 */
    @SerialName("ccw_student_oid") val ccwStudentOid: String? = null,
    /** 创创岛昵称缓存。 */
    @SerialName("ccw_name") val ccwName: String? = null,
    /** 创创岛头像缓存。 */
    @SerialName("ccw_avatar_url") val ccwAvatarUrl: String? = null,
    /** 创创岛个人介绍缓存。 */
    @SerialName("ccw_bio") val ccwBio: String? = null,
    /** 创创岛粉丝数。 */
    @SerialName("ccw_follower_count") val ccwFollowerCount: Int? = null,
    @SerialName("ccw_like_count") val ccwLikeCount: Int? = null,
    @SerialName("ccw_creation_count") val ccwCreationCount: Int? = null,
    @SerialName("ccw_view_count") val ccwViewCount: Int? = null,
    /** 创创岛关注数。 */
    @SerialName("ccw_follows_count") val ccwFollowsCount: Int? = null,
    /** 创创岛数据最近一次同步时间。 */
    @SerialName("ccw_synced_at") val ccwSyncedAt: String? = null,
    /** 账号类型：普通账号或 lite（以 lite_token 认证）。 */
    @SerialName("account_type") val accountType: String = "",
    @SerialName("created_at") val createdAt: String = "",
    /** 上次登录的时间、设备、位置与 IP（安全中心展示）。 */
    @SerialName("last_login_at") val lastLoginAt: String = "",
    @SerialName("device_label") val deviceLabel: String = "",
    @SerialName("last_login_location") val lastLoginLocation: String = "",
    @SerialName("last_login_ip") val lastLoginIp: String = "",
) {
    /** 展示名：有昵称用昵称，否则用用户名。 */
    val displayName: String get() = nickname?.takeIf { it.isNotBlank() } ?: username
}
