/*
 * Describes one conversation's Plus tier, expiry and nested limits, usage and file quota, using
 * snake_case names in serialized form.
 */
package ink.kuke.chat.feature.groupplus

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as a free, non-permanent tier with no expiry
 * and purchasing disabled.
 */
@Serializable
data class PlusInfo(
    @SerialName("conversation_id") val conversationId: Long = 0,
    val tier: String = "free",
    @SerialName("tier_name") val tierName: String = "免费",
    @SerialName("expires_at") val expiresAt: String? = null,
    val permanent: Boolean = false,
    val limits: PlusLimits = PlusLimits(),
    val usage: PlusUsage = PlusUsage(),
    val files: FileQuota = FileQuota(),
    @SerialName("can_purchase") val canPurchase: Boolean = false,
)
