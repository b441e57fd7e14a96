/*
 * Bundles the record, raw message JSON and balance from a gift send, and any of them may be null.
 */
package ink.kuke.chat.feature.gifts

import ink.kuke.chat.feature.shop.ShopBalance

import kotlinx.serialization.json.JsonElement

data class GiftSendResult(
    val record: GiftRecord?,
    val message: JsonElement?,
    val balance: ShopBalance?,
)
