/*
 * Equips an item in the given slot with one PUT call, then patches the cached shop overview
 * through loader.mutate instead of reloading it. The equipping flag is set before the call and
 * cleared after both outcomes, so the UI can show progress for the whole request.
 */
package ink.kuke.chat.feature.shop

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.settings.Loader
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Shop 页的一个副作用:装备一件物品 —— 打 `PUT /shop/equipped`,用响应里的 equipped map 更新本地
 * overview(见 [withEquipped]),清掉该 sku 的字体选择,再在 graph.scope 里静默同步一次
 * ([equipRefresh]),最后关闭面板。失败时把提示写进 [failure]。
 */
internal suspend fun equipItem(
    equipping: MutableState<Boolean>, graph: AppGraph, slot: String, item: ShopItem,
    shop: ShopOverview, loader: Loader<ShopOverview>, onDismiss: () -> Unit, failure: MutableState<String?>,
) {
    equipping.value = true
    runCatching { graph.api.put("/shop/equipped", buildJsonObject { put("slot", slot); put("sku", item.sku) }) }
        .onSuccess { resp ->
            // 响应里带 equipped 对象时直接用它替换本地缓存;不是对象就退回当前 shop 快照里的 equipped。
            val confirmed = (resp as? JsonObject)?.get("equipped") as? JsonObject
            // Only string values are kept, and any other value for a slot becomes null, e.g.
            // {"hat":"a1","badge":null} maps hat to "a1" and badge to null.
            val serverMap = confirmed?.mapValues { (_, v) -> (v as? JsonPrimitive)?.takeIf { it.isString }?.content }
            val next = serverMap ?: shop.equipped
            loader.mutate {
                var updated = withEquipped(it, next)
                // Applied after the equipped map, this clears the font choice stored for this sku.
                updated = withFontChoice(updated, item.sku, null)
                updated
            }
            // The refresh runs in graph.scope, so it outlives this call and onDismiss runs without
            // waiting for it.
            graph.scope.launch { equipRefresh(graph) }
            onDismiss()
        }
        .onFailure { failure.value = it.userMessage() }
    equipping.value = false
}
