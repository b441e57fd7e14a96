package ink.kuke.chat.feature.chat

/**
 * Ties one list key to a packet state and amount.
 */
data class RedPacketRecord(
    val key: String,
    val packet: RedPacketState,
    val amount: Int,
    val createdAt: String?,
)
