/*
 * Carries a user's shop money figures as one immutable value, decoded by kotlinx.serialization
 * from snake_case JSON keys.
 */
package ink.kuke.chat.feature.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that lacks any key still decodes: flags become false,
 * totals 0.0 and the nullable breakdown amounts null, which keeps a missing figure distinct from a
 * real zero.
 */
@Serializable
data class ShopBalance(
    val bound: Boolean = false,
    val donated: Double = 0.0,
    val spent: Double = 0.0,
    val balance: Double = 0.0,
    @SerialName("verified_at") val verifiedAt: String? = null,
    val stale: Boolean = false,
    @SerialName("red_packet_sent") val redPacketSent: Double? = null,
    @SerialName("red_packet_received") val redPacketReceived: Double? = null,
    @SerialName("red_packet_refunded") val redPacketRefunded: Double? = null,
    @SerialName("gift_spent") val giftSpent: Double? = null,
    @SerialName("group_plus_spent") val groupPlusSpent: Double? = null,
    val granted: Double? = null,
    /** 距下次可以向 CCW 核实还要等的秒数；0 为现在就可以。 */
    @SerialName("retry_after_seconds") val retryAfterSeconds: Int = 0,
)
