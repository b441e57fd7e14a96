/*
 * Holds one friend's closeness record for kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package ink.kuke.chat.feature.user

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only friend has no default, so it is the one required key; any other missing key decodes to
 * zero, empty text or null.
 */
@Serializable
data class FriendBond(
    val rank: Int = 0,
    val friend: User,
    val intimacy: Int = 0,
    val level: Int = 0,
    @SerialName("level_name") val levelName: String = "",
    @SerialName("today_gained") val todayGained: Int = 0,
    @SerialName("streak_days") val streakDays: Int = 0,
    val badge: BadgeRef? = null,
    @SerialName("badge_count") val badgeCount: Int = 0,
    @SerialName("new_badges") val newBadges: Int = 0,
    @SerialName("friends_since") val friendsSince: String? = null,
)
