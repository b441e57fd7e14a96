package ink.kuke.chat.feature.shop

import ink.kuke.chat.core.ui.parseInstant
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 商店单条商品。除 [id] 外的字段都有默认值，缺省时按默认值解析。
 *
 * `style` 与 `font` 保留原始 JSON，这里不解析。
 */
@Serializable
data class ShopItem(
    val id: Long,
    val sku: String = "",
    val category: String = "",
    val name: String = "",
    val description: String = "",
    val price: Double = 0.0,
    @SerialName("unlock_level") val unlockLevel: Int? = null,
    /** 原始样式 JSON。 */
    val style: JsonElement? = null,
    @SerialName("preview_text") val previewText: String = "",
    val tag: String? = null,
    @SerialName("available_until") val availableUntil: String? = null,
    /** 商品时长天数；null 或 ≤0 视为不限（见 [durationDaysOrNull]）。 */
    @SerialName("duration_days") val durationDays: Int? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    /** 原始字体 JSON。 */
    val font: JsonElement? = null,
    /** 字体开关，缺省为启用。 */
    @SerialName("font_enabled") val fontEnabled: Boolean = true,
    /** 是否在架；null 时按 [availableUntil] 判定是否下架（见 [delisted]）。 */
    @SerialName("is_active") val isActive: Boolean? = null,
    val owned: Boolean = false,
    val equipped: Boolean = false,
    val obtainable: String? = null,
) {
    /**
     * 商品是否已下架：给出 [isActive] 时以其为准；否则 [availableUntil] 可解析且不晚于当前时间即视为下架。
     */
    val delisted: Boolean
        get() = when {
            // An explicit isActive wins even when availableUntil has already passed.
            isActive != null -> !isActive
            else -> {
                // If availableUntil gives no instant, the item counts as still listed.
                val until = parseInstant(availableUntil)
                // Using !isAfter means a deadline exactly equal to the current time already counts
                // as delisted. The clock is read on every access, so the result can change between
                // reads of the same item.
                until != null && !until.isAfter(Instant.now())
            }
        }

    /** 获取状态：优先用 [obtainable]，缺省时按 [owned] 退回 "owned"/"locked"。 */
    val kind: String
        get() = obtainable ?: if (owned) "owned" else "locked"

    /** 正数时长天数；null 或 ≤0 返回 null。 */
    val durationDaysOrNull: Int?
        get() = durationDays?.takeIf { it > 0 }
}
