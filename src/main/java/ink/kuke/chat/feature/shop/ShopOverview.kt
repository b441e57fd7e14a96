/*
 * Holds one decoded shop snapshot; every field has a default, so missing JSON keys yield empty
 * collections, a default balance, zero level or null.
 */
package ink.kuke.chat.feature.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Equipped map values may be null; donateUrl reads the JSON key donate_url.
 */
@Serializable
data class ShopOverview(
    val categories: List<ShopCategory> = emptyList(),
    val items: List<ShopItem> = emptyList(),
    val balance: ShopBalance = ShopBalance(),
    val equipped: Map<String, String?> = emptyMap(),
    @SerialName("donate_url") val donateUrl: String? = null,
    val level: Int = 0,
)
