/*
 * Holds a user profile decoded from JSON, where @SerialName maps snake_case keys to Kotlin names.
 * It also derives a display name and a CCW binding flag from the decoded fields. Every field
 * except id has a default, so a payload with only id still decodes, and cosmetics stays as raw
 * JSON.
 */
package ink.kuke.chat.feature.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * displayName falls back in order: a nickname of "  " with username "" and id 42 gives "用户 42",
 * while a null nickname with username "kuke" gives "kuke". ccwBound treats a blank ccwStudentOid
 * the same as a missing one.
 */
@Serializable
data class Profile(
    val id: Long,
    val username: String = "",
    val nickname: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val bio: String? = null,
    @SerialName("is_bot") val isBot: Boolean = false,
    /** 等级。 */
    @SerialName("account_level") val accountLevel: Int = 0,

    @SerialName("presence_status") val presenceStatus: String? = null,
    @SerialName("presence_text") val presenceText: String? = null,

    @SerialName("profile_title") val profileTitle: String? = null,
    @SerialName("profile_tagline") val profileTagline: String? = null,
    @SerialName("profile_status") val profileStatus: String? = null,
    @SerialName("profile_location") val profileLocation: String? = null,
    @SerialName("profile_interests") val profileInterests: String? = null,
    @SerialName("profile_cover_url") val profileCoverUrl: String? = null,

    @SerialName("ccw_student_oid") val ccwStudentOid: String? = null,
    @SerialName("ccw_following_count") val ccwFollowing: Int? = null,
    @SerialName("ccw_follower_count") val ccwFollowers: Int? = null,
    @SerialName("ccw_like_count") val ccwLikes: Int? = null,
    @SerialName("profile_like_count") val profileLikeCount: Int? = null,
    @SerialName("jury_badge") val juryBadge: String? = null,
    /** 今天是否生日。 */
    @SerialName("is_birthday_today") val isBirthdayToday: Boolean = false,

    val charm: Int? = null,
    val cosmetics: JsonObject? = null,
) {
    /** 昵称为空白时退回用户名，用户名也为空白时显示“用户 id”。 */
    val displayName: String get() = nickname?.takeIf { it.isNotBlank() } ?: username.ifBlank { "用户 $id" }

    /** 是否已绑定 CCW 学号。 */
    val ccwBound: Boolean get() = !ccwStudentOid.isNullOrBlank()
}
