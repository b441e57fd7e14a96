/*
 * Buys a coin-priced item with a POST and decodes the reply into PurchaseResult using kcJson. The
 * busy, failure and shortfall states are reset first, so a message from an earlier attempt does
 * not linger. On success the cached overview is patched in place or reloaded. On an ApiException
 * the code picks the shortfall, donate link and reload behaviour.
 */
package ink.kuke.chat.feature.shop

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.feature.settings.Loader
import kotlin.math.ceil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * 购买一件扣币物品 —— 成功 / 已拥有 / 余额不足(给出差额 + 投币入口)。
 */
internal suspend fun purchaseItem(busy: MutableState<Boolean>, failure: MutableState<String?>, shortfall: MutableState<Double?>, graph: AppGraph, item: ShopItem, loader: Loader<ShopOverview>, done: MutableState<Boolean>, donateUrl: MutableState<String?>) {
    busy.value = true; failure.value = null; shortfall.value = null
    runCatching {
        kcJson.decodeFromJsonElement(PurchaseResult.serializer(), graph.api.post("/shop/items/${item.id}/purchase"))
    }
        .onSuccess { res ->
            done.value = true
            // 就地标已拥有：服务端回的新 ShopItem 替换进 items，balance 直接改；没回 item 就整页重载。
            val updated = res.item
            if (updated != null) {
                loader.mutate { shop0 ->
                    val items = shop0.items.map { if (it.id == updated.id) updated else it }
                    // If the result has no balance, the old balance is kept.
                    var shop = shop0.copy(items = items, balance = res.balance ?: shop0.balance)
                    // withEquipped returns a nullable value, and a null result leaves the shop
                    // snapshot unchanged.
                    res.equipped?.let { eq -> withEquipped(shop, eq)?.let { shop = it } }
                    shop
                }
            } else {
                loader.load()
            }
        }
        .onFailure {
            failure.value = describePurchaseError(it, item)
            if (it is ApiException) {
                if (it.code == "insufficient_coins") {
                    val detail = it.detail as? JsonObject
                    // The shortfall is rounded up to whole coins with a floor of 1, so 2.3 gives
                    // 3.0 and 0.2 gives 1.0. A missing or non-numeric value leaves it null.
                    shortfall.value = detail?.get("shortfall")?.jsonPrimitive?.doubleOrNull?.let { sf -> maxOf(ceil(sf), 1.0) }
                    // A donate link is kept only when the value starts with "http". Anything else
                    // leaves it null.
                    donateUrl.value = (detail?.get("donate_url") as? JsonPrimitive)?.content?.takeIf { it.startsWith("http") }
                    // 余额不足时统一给一句简短提示，差额另外展示。
                    failure.value = "金币不够。"
                }
                // For these codes the overview is reloaded from the server, while the failure
                // message stays set.
                if (it.code in setOf("already_owned", "item_unavailable", "item_not_found")) loader.load()
            }
        }
    // Runs after both success and failure, because runCatching keeps exceptions from escaping.
    busy.value = false
}
