/*
 * Describes a serializable group member whose isMuted check combines the muted flag with the
 * muted_until time.
 */
package ink.kuke.chat.feature.user

import ink.kuke.chat.core.ui.parseInstant
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupMember(
    @SerialName("user_id") val userId: Long = 0L,
    val role: String = "member",
    val muted: Boolean = false,
    @SerialName("muted_until") val mutedUntil: String? = null,
    val nickname: String? = null,
    val title: String? = null,
) {
    /** 当前是否仍处于禁言状态（muted=true 且 muted_until 没到） */
    val isMuted: Boolean get() {
        if (!muted) return false
        // When parseInstant returns null, the mute is treated as having no end.
        val end = parseInstant(mutedUntil) ?: return true
        // isAfter is strict, so an end time exactly equal to now already counts as unmuted.
        return end.isAfter(Instant.now())
    }
}
