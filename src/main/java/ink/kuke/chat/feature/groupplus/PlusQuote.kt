/*
 * Holds a quote record for one conversation, with action, tier, period, price, balance and current
 * and new expiry details, in a form kotlinx.serialization can read and write as JSON.
 */
package ink.kuke.chat.feature.groupplus

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from incoming JSON fall back to these values, and
 * encoding leaves out default-valued fields unless the Json instance enables encodeDefaults.
 */
@Serializable
data class PlusQuote(
    @SerialName("conversation_id") val conversationId: Long = 0L,
    val action: String = "new",
    val tier: String = "pro",
    val period: String = "month",
    val days: Int = 30,
    val price: Long = 0L,
    @SerialName("current_tier") val currentTier: String = "free",
    @SerialName("current_expires_at") val currentExpiresAt: String? = null,
    @SerialName("new_expires_at") val newExpiresAt: String? = null,
    @SerialName("forfeited_seconds") val forfeitedSeconds: Long = 0L,
    @SerialName("forfeited_days") val forfeitedDays: Int = 0,
    @SerialName("forfeit_notice") val forfeitNotice: String? = null,
    val balance: Long = 0L,
    val enough: Boolean = true,
)
