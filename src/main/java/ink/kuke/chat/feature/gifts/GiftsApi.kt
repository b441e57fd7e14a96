/*
 * Wraps an Api client for the gift, gift-wall, record and shop endpoints, building JSON bodies or
 * query strings and decoding replies with the parse helpers and kcJson serializers. Each public
 * method issues one request and returns its decoded result, with no state kept beyond the api.
 * Where a reply is not a JSON object, an empty object stands in, so the fields read from it fall
 * back to null or defaults.
 */
package ink.kuke.chat.feature.gifts

import ink.kuke.chat.core.net.Api
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.feature.shop.ShopBalance
import ink.kuke.chat.feature.shop.ShopOverview
import java.net.URLEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * API client for gifts and the shop. This only shapes the request and decodes
 * the response.
 */
class GiftsApi(private val api: Api) {

    /** GET /gifts/catalog — null when the server answers 404. */
    suspend fun catalog(): GiftCatalog? = try {
        parseCatalog(api.get("/gifts/catalog"))
    } catch (e: ApiException) {
        // Only a 404 becomes null; any other ApiException status propagates to the caller.
        if (e.status == 404) null else throw e
    }

    /** POST /gifts. */
    suspend fun send(
        toUserId: Long, conversationId: Long?, kind: String,
        giftKey: String?, count: Int, itemSku: String?, message: String,
    ): GiftSendResult {
        val body = buildJsonObject {
            put("to_user_id", toUserId)
            if (conversationId != null) put("conversation_id", conversationId)
            else put("conversation_id", JsonNull)
            put("kind", kind)
            // Only kind "gift" sends gift_key; every other kind sends item_sku instead.
            if (kind == "gift") put("gift_key", giftKey) else put("item_sku", itemSku)
            // Items are always sent one at a time, so kind "item" with count 5 still posts count
            // 1.
            put("count", if (kind == "item") 1 else count)
            put("message", message.trim())
        }
        val o = api.post("/gifts", body).obj() ?: JsonObject(emptyMap())
        return GiftSendResult(
            record = parseGiftRecord(o["record"]),
            message = o["message"].obj()?.takeIf { it.long("id") != null && it.long("conversation_id") != null },
            // An undecodable balance is dropped rather than failing the send.
            balance = o["balance"].obj()?.let { b ->
                runCatching { kcJson.decodeFromJsonElement(ShopBalance.serializer(), b) }.getOrNull()
            },
        )
    }

    /** GET /users/:id/gifts — the public wall. */
    suspend fun wall(userId: Long): GiftWall {
        val o = api.get("/users/$userId/gifts").obj() ?: JsonObject(emptyMap())
        val entries = o.arr("summary").orEmpty().mapNotNull { parseWallEntry(it) }
        // Negative charm is clamped to zero and fractions truncate, so -3.5 gives 0 and 7.9 gives
        // 7. When total_count is absent, the entry counts are summed instead.
        return GiftWall(
            charm = (o.num("charm") ?: 0.0).coerceAtLeast(0.0).toInt(),
            totalCount = o.num("total_count")?.toInt() ?: entries.sumOf { it.count },
            summary = entries,
        )
    }

    /** GET /users/:id/gifts/records — who sent a given entry. */
    suspend fun wallRecords(userId: Long, entry: GiftWallEntry, limit: Int, offset: Int): GiftRecordPage {
        // Item entries are selected by sku, all others by gift key; a missing sku or key sends an
        // empty value.
        val selector =
            if (entry.kind == "item") "item_sku=" + enc(entry.item?.sku ?: "")
            else "gift_key=" + enc(entry.gift?.key ?: "")
        return parseRecordPage(
            api.get("/users/$userId/gifts/records?limit=$limit&offset=$offset&$selector"),
        )
    }

    /** GET /gifts/mine. */
    suspend fun mine(direction: String, limit: Int, offset: Int): GiftRecordPage =
        parseRecordPage(api.get("/gifts/mine?direction=$direction&limit=$limit&offset=$offset"))

    /** GET /shop. */
    suspend fun shop(): ShopOverview =
        kcJson.decodeFromJsonElement(ShopOverview.serializer(), api.get("/shop"))

    /** POST /shop/balance/refresh — returns the refreshed balance. */
    suspend fun refreshBalance(): ShopBalance =
        kcJson.decodeFromJsonElement(ShopBalance.serializer(), api.post("/shop/balance/refresh"))

    /**
     * Form encoding turns spaces into '+', which keeps keys and skus intact inside the query
     * string.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
}
