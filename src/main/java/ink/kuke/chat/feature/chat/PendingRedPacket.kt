/*
 * Holds one red packet's message link, kind and optional timestamps.
 */
package ink.kuke.chat.feature.chat

import java.time.Instant

data class PendingRedPacket(
    val id: Long,
    val messageId: Long,
    val kind: String,
    val expiresAt: Instant?,
    val createdAt: Instant?
)
