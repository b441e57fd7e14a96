/*
 * Bundles the item, balance and equipped slots returned after a purchase or refresh.
 */
package ink.kuke.chat.feature.shop

import kotlinx.serialization.Serializable

/**
 * Null defaults let missing keys decode.
 */
@Serializable
data class PurchaseResult(
    /** 本次购买 / 刷新后的 item。 */
    val item: ShopItem? = null,
    /** 购买后最新的余额。 */
    val balance: ShopBalance? = null,
    /** 购买后最新的装扮槽位配置。 */
    val equipped: Map<String, String?>? = null,
)
