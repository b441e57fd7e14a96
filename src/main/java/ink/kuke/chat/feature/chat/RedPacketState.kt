/*
 * Holds one red packet's server-side fields and derives display state from them: flags for
 * exclusive, active, claimed and lucky packets, plus expiry. Expiry combines the status string
 * with expiresAt as read by parseInstant, so an active packet whose expiry time is not after now
 * counts as expired. endedStatus and statusLabel build on that check, using the current time.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.ui.parseInstant
import java.time.Instant

/** 红包状态。 */
data class RedPacketState(
    val id: Long,
    val kind: String,
    val greeting: String,
    val senderId: Long?,
    val senderName: String,
    val senderAvatar: String?,
    val total: Int?,
    val count: Int,
    val claimedCount: Int,
    val claimedAmount: Int?,
    val status: String,             // 如 active、expired
    val myAmount: Int?,             // 我领到的金额；null 表示未领取
    val claims: List<RedPacketClaim>?,
    /** 所属会话。 */
    val conversationId: Long? = null,
    /** 退回的金额。 */
    val refundedAmount: Int? = null,
    /** 过期时刻，用于到期判定。 */
    val expiresAt: String? = null,
    /** 发出时刻。 */
    val createdAt: String? = null,
    /** 终态时刻。 */
    val finishedAt: String? = null,
    /** 接龙文案。 */
    val chainText: String? = null,
    /** 锁定接收人（专属红包）；null 为普通红包 */
    val targetUserId: Long? = null,
    val targetName: String? = null,
    val targetAvatar: String? = null,
    /** 语音红包。 */
    val voice: Boolean = false,
    /** 语音红包的文字稿。 */
    val voiceText: String? = null,
) {
    /** 专属红包（锁定接收人）。 */
    val exclusive: Boolean get() = targetUserId != null
    /** 是给别人的专属红包（接收人不是我）。 */
    fun forOthers(myId: Long?): Boolean = targetUserId != null && targetUserId != myId

    /** 状态为 active（不含到期判定）。 */
    val active: Boolean get() = status == "active"
    /**
     * Counts as claimed by me whenever myAmount is non-null, whatever the status.
     */
    val claimedByMe: Boolean get() = myAmount != null
    val lucky: Boolean get() = kind == "lucky"

    /** 已过期：状态为 expired，或仍 active 但已到到期时刻。 */
    fun expiredAt(now: Instant = Instant.now()): Boolean =
        status == "expired" || (status == "active" && (parseInstant(expiresAt)?.isAfter(now) == false))

    /** 终态：非 active 时取状态本身，否则按到期判定；未结束为 null。 */
    val endedStatus: String?
        get() = if (status != "active") status else if (expiredAt()) "expired" else null

    val statusLabel: String
        get() = when {
            // Claiming outranks any end state, so a claimed, expired packet still shows 已领取.
            // Otherwise redPacketStatusText gets endedStatus, which is null while the packet is
            // still running.
            claimedByMe -> "已领取"
            else -> redPacketStatusText(endedStatus)
        }
}
