/*
 * Serializable usage counters read from snake_case keys; any key missing from the input becomes
 * zero.
 */
package ink.kuke.chat.feature.groupplus

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Byte usage is held as a Long, while the three counts are Int.
 */
@Serializable
data class PlusUsage(
    @SerialName("member_count") val memberCount: Int = 0,
    @SerialName("featured_count") val featuredCount: Int = 0,
    @SerialName("file_bytes_used") val fileBytesUsed: Long = 0,
    @SerialName("file_count") val fileCount: Int = 0,
)
