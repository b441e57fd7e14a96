package ink.kuke.chat.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "火花" — the shared chat streak summary, with the extinguished and relight
 * fields used once the spark has gone out ([isOut]).
 */
@Serializable
data class Spark(
    /** Streak status, e.g. none | dying | out. */
    val status: String = "none",
    /** Chat days lit so far. */
    val days: Int = 0,
    val level: Int = 0,
    @SerialName("level_name") val levelName: String? = null,
    @SerialName("level_key") val levelKey: String? = null,
    @SerialName("today_lit") val todayLit: Boolean = false,
    @SerialName("i_spoke_today") val iSpokeToday: Boolean = false,
    @SerialName("friend_spoke_today") val friendSpokeToday: Boolean = false,
    val dying: Boolean = false,
    @SerialName("best_days") val bestDays: Int = 0,
    @SerialName("next_level") val nextLevel: Int? = null,
    @SerialName("next_level_name") val nextLevelName: String? = null,
    @SerialName("next_level_days") val nextLevelDays: Int? = null,
    @SerialName("days_to_next") val daysToNext: Int? = null,
    // Extinguished / relight details.
    @SerialName("lit_on") val litOn: String? = null,
    @SerialName("extinguished_at") val extinguishedAt: String? = null,
    @SerialName("lost_days") val lostDays: Int = 0,
    @SerialName("lost_level_key") val lostLevelKey: String? = null,
    @SerialName("can_relight") val canRelight: Boolean = false,
    @SerialName("relight_block") val relightBlock: String? = null,
    @SerialName("relight_cost") val relightCost: Int = 100,
    @SerialName("relight_deadline") val relightDeadline: String? = null,
    @SerialName("relight_cooldown_until") val relightCooldownUntil: String? = null,
    @SerialName("relit_at") val relitAt: String? = null,
) {
    /**
     * Exact, case-sensitive match on "out". Any other or unknown status counts as not out, which
     * also hides the capsule when days is 0, since visible needs isOut to show lost days.
     */
    val isOut: Boolean get() = status == "out"
    /**
     * Reads only status, never the separate dying field, so the two can differ when the payload
     * sets them independently. Callers needing one source should pick consciously.
     */
    val isDying: Boolean get() = status == "dying"

    /** Show the capsule at all — whenever days > 0, or when out with lost days still on record. */
    val visible: Boolean get() = days > 0 || (isOut && lostDays > 0)
}
