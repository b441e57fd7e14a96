/*
 * Holds one purchase entry as a kotlinx.serialization model: the referenced item, price, source,
 * timestamps, refund and revocation state, optional duration or expiry, and an optional sending
 * user.
 */
package ink.kuke.chat.feature.shop

import ink.kuke.chat.core.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so JSON that lacks those keys still decodes. The snake_case
 * keys map to the camelCase properties through SerialName.
 */
@Serializable
data class PurchaseRecord(
    val id: Long,
    val item: PurchaseItemRef = PurchaseItemRef(),
    val price: Double = 0.0,
    val source: String = "purchase",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("revoked_at") val revokedAt: String? = null,
    val refunded: Boolean = false,
    @SerialName("duration_days") val durationDays: Int? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("from_user") val fromUser: User? = null,
)
