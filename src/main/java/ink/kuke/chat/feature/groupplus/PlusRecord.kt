package ink.kuke.chat.feature.groupplus

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 一条群 Plus 记录。 */
@Serializable
data class PlusRecord(
    val id: Long = 0,
    val source: String = "purchase",
    val action: String = "new",
    val tier: String? = null,
    val period: String? = null,
    val days: Int = 0,
    val amount: Long = 0,
    @SerialName("new_tier") val newTier: String? = null,
    @SerialName("new_expires_at") val newExpiresAt: String? = null,
    val user: PlusUploader? = null,
    @SerialName("created_at") val createdAt: String = "",
)
