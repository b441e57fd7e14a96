/*
 * Decodes balance-change events, patches the cached shop overview with the new balance, and
 * broadcasts the result to collectors.
 */
package ink.kuke.chat.feature.shop

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.kcJson
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 实时余额推送。 */
object ShopLive {
    /**
     * Without replay, tryEmit returns false and the value is lost once these eight buffer slots
     * are full.
     */
    private val _balance = MutableSharedFlow<ShopBalance?>(extraBufferCapacity = 8)
    val balance: SharedFlow<ShopBalance?> = _balance

    /** 余额变动事件分发；解析失败时推送 null。 */
    fun onBalanceChanged(graph: AppGraph, data: JsonObject) {
        // Decoding is tried only when the nested balance is a non-string primitive; anything else,
        // or a failed decode, gives null.
        val b = (data["balance"] as? JsonObject)
            ?.takeIf { (it["balance"] as? JsonPrimitive)?.isString == false }
            ?.let { runCatching { kcJson.decodeFromJsonElement(ShopBalance.serializer(), it) }.getOrNull() }
        if (b != null) {
            // 把最新 balance 也写到缓存里的 ShopOverview
            (graph.screenCache.get("shop") as ShopOverview?)?.let { cur ->
                graph.screenCache.put("shop", cur.copy(balance = b))
            }
        }
        // Null is emitted too, so collectors also learn of failed parses.
        _balance.tryEmit(b)
    }
}
