/*
 * Holds a team-up profile decoded with kotlinx.serialization from snake_case JSON keys, with
 * defaults for every field but id, plus two computed getters for the display name and recruiting
 * state.
 */
package ink.kuke.chat.feature.teamup

import ink.kuke.chat.feature.feed.CcwCreation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A payload missing "id" fails to decode, while any other key may be absent; the getters have no
 * backing fields, so they are never serialized.
 */
@Serializable
data class TeamupProfile(
    val id: Long,
    @SerialName("user_id") val userId: Long = 0,
    val author: TeamupAuthor? = null,
    val headline: String = "",
    val intro: String = "",
    val skills: List<SkillItem> = emptyList(),
    @SerialName("looking_for") val lookingFor: List<String> = emptyList(),
    @SerialName("image_urls") val imageUrls: List<String> = emptyList(),
    @SerialName("background_url") val backgroundUrl: String? = null,
    @SerialName("ccw_creations") val ccwCreations: List<CcwCreation> = emptyList(),
    @SerialName("contact_note") val contactNote: String? = null,
    val status: String = "recruiting",
    @SerialName("moderation_status") val moderationStatus: String = "approved",
    @SerialName("view_count") val viewCount: Int = 0,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    @SerialName("comment_count") val commentCount: Int = 0,
    @SerialName("is_friend") val isFriend: Boolean = false,
    @SerialName("is_self") val isSelf: Boolean = false,
) {
    /**
     * Falls back when author?.displayName yields null; userId 42 gives "用户 42", and a missing
     * user_id gives "用户 0".
     */
    val name: String get() = author?.displayName ?: "用户 $userId"
    /**
     * Exact, case-sensitive match; since status defaults to "recruiting", a profile without a
     * status counts as recruiting.
     */
    val recruiting: Boolean get() = status == "recruiting"
}
