package ink.kuke.chat.feature.groupplus

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 单档套餐（扁平套餐 + 开关式能力）。
 */
@Serializable
data class PlusTierSpec(
    val key: String,
    val name: String = "",
    val rank: Int = 0,
    @SerialName("member_limit") val memberLimit: Int = 200,
    @SerialName("message_limit") val messageLimit: Int = 1000,
    /** 群文件能力开关：套餐是否含该能力。 */
    @SerialName("file_enabled") val fileEnabled: Boolean = false,
    /** 群文件额度（字节），可为 null。 */
    @SerialName("file_quota_bytes") val fileQuotaBytes: Long? = null,
    /** 临时文件单文件上限（字节），可为 null。 */
    @SerialName("file_temp_max_bytes") val fileTempMaxBytes: Long? = null,
    @SerialName("featured_limit") val featuredLimit: Int = 100,
    @SerialName("price_month") val priceMonth: Long = 0,
    @SerialName("price_year") val priceYear: Long = 0,
)
