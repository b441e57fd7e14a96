/*
 * Holds one user's claim on a red packet, with its amount and a luckiest flag.
 */
package ink.kuke.chat.feature.chat

data class RedPacketClaim(
    val userId: Long?,
    val name: String,
    val avatarUrl: String?,
    val amount: Int,
    val luckiest: Boolean,
    val createdAt: String? = null,
)
