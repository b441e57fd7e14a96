/*
 * Holds one friend's intimacy details for serialization, mapping snake_case keys onto camelCase
 * properties.
 */
package ink.kuke.chat.feature.user

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only friend is required; every other property has a default, so missing keys decode to zero,
 * null, empty lists, "auto" or the nested types' defaults.
 */
@Serializable
data class FriendIntimacyDetail(
    val friend: User,
    @SerialName("friends_since") val friendsSince: String? = null,
    @SerialName("friend_days") val friendDays: Int = 0,
    val intimacy: Int = 0,
    val level: IntimacyLevelView = IntimacyLevelView(),
    val rank: Int? = null,
    @SerialName("friend_count") val friendCount: Int = 0,
    val display: String = "auto",
    val badge: BadgeRef? = null,
    val today: IntimacyToday = IntimacyToday(),
    val stats: IntimacyStats = IntimacyStats(),
    @SerialName("badge_count") val badgeCount: Int = 0,
    @SerialName("total_badges") val totalBadges: Int = 0,
    val series: List<SeriesView> = emptyList(),
)
