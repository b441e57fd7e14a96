// Stand-in for the KukeChat API host: the shop (/shop/...): its catalogue of avatar frames and bubble
// skins, purchases paid from the Wallet, ownership with expiry, the equipped slots that become the
// user's "cosmetics", and the shop.item.* notices.
package ink.kuke.chat.stub

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StubItem(
    val id: Long, val sku: String, val category: String, val name: String, val price: Double,
    val style: JsonObject, val durationDays: Int? = null, val unlockLevel: Int? = null,
) {
    var active = true
    var font: JsonObject? = null
    var previewText = "你好呀"

    fun ref(): JsonObject = buildJsonObject {
        put("sku", sku); put("name", name); put("category", category)
        put("style", style); put("duration_days", durationDays)
    }
}

class Owned(val item: StubItem, var expiresAt: Instant?) {
    var fontEnabled = true
    var warned = false
}

class Shop(private val server: StubServer) {
    private var ids = 0L
    /** Category key, label and the cosmetics slot it fills. */
    val categories = listOf(Triple("frame", "头像框", "frame"), Triple("bubble", "气泡", "bubble"))
    val items = ArrayList<StubItem>()
    val owned = HashMap<Long, LinkedHashMap<String, Owned>>()
    val equipped = HashMap<Long, LinkedHashMap<String, String?>>()
    private val purchases = HashMap<Long, ArrayList<JsonObject>>()

    fun item(sku: String, category: String, name: String, price: Double, style: JsonObject, durationDays: Int? = null, unlockLevel: Int? = null) =
        StubItem(++ids, sku, category, name, price, style, durationDays, unlockLevel).also { items += it }

    init {
        val ring = { color: String -> buildJsonObject { put("version", 1); put("ring", buildJsonObject { put("background", color); put("width", 3) }) } }
        val bubble = { bg: String, text: String -> buildJsonObject { put("version", 1); put("background", bg); put("text", text) } }
        item("frame_rose", "frame", "玫瑰框", 30.0, ring("#E0457B"))
        item("frame_sky", "frame", "晴空框", 12.0, ring("#3B8BEB"), durationDays = 7)
        item("frame_star", "frame", "星光框", 0.0, ring("#F2B02E"), unlockLevel = 4)
        item("bubble_mint", "bubble", "薄荷气泡", 20.0, bubble("#BFEFD9", "#0E4D36")).font = buildJsonObject {
            put("key", "dejavu"); put("name", "DejaVu"); put("ttf", "https://chat-api.service.example/api/v1/shop/fonts/dejavu.ttf")
        }
        item("bubble_dusk", "bubble", "黄昏气泡", 8.0, bubble("#FFD3A8", "#5C3B00"), durationDays = 3)
    }

    fun mine(user: Account) = owned.getOrPut(user.id) { LinkedHashMap() }
    fun slots(user: Account) = equipped.getOrPut(user.id) { LinkedHashMap() }

    fun slotOf(category: String) = categories.firstOrNull { it.first == category }?.third ?: category

    fun owns(user: Account, sku: String, permanently: Boolean = false): Boolean =
        mine(user)[sku]?.let { !permanently || it.expiresAt == null } == true

    /** What the user can do with [item], as the app's ShopItem.obtainable reads it. */
    private fun obtainable(user: Account, item: StubItem): String {
        val o = mine(user)[item.sku]
        return when {
            o != null -> if (o.expiresAt != null && item.active) "renew" else "owned"
            item.unlockLevel != null && user.level < item.unlockLevel -> "locked"
            item.unlockLevel != null && item.price <= 0 -> "level"
            item.price > 0 -> "buy"
            else -> "locked"
        }
    }

    fun itemJson(user: Account, item: StubItem): JsonObject = buildJsonObject {
        val o = mine(user)[item.sku]
        put("id", item.id); put("sku", item.sku); put("category", item.category); put("name", item.name)
        put("description", ""); put("price", item.price); put("unlock_level", item.unlockLevel)
        put("style", item.style); put("preview_text", item.previewText)
        put("duration_days", item.durationDays); put("expires_at", o?.expiresAt?.toString())
        put("font", item.font ?: JsonNull); put("font_enabled", o?.fontEnabled ?: true)
        put("is_active", item.active); put("owned", o != null)
        put("equipped", o != null && slots(user)[slotOf(item.category)] == item.sku)
        put("obtainable", obtainable(user, item))
    }

    fun overview(user: Account): JsonObject = buildJsonObject {
        put("categories", JsonArray(categories.map { (key, label, slot) -> buildJsonObject { put("key", key); put("label", label); put("slot", slot) } }))
        put("items", JsonArray(items.map { itemJson(user, it) }))
        put("balance", server.wallet.json(user))
        put("equipped", equippedJson(user))
        put("donate_url", Wallet.DONATE_URL)
        put("level", user.level)
    }

    private fun equippedJson(user: Account) = JsonObject(slots(user).mapValues { JsonPrimitive(it.value) })

    /** Gives [user] the item (or adds its time), records how it came and sends shop.item.granted. */
    fun give(user: Account, item: StubItem, source: String, price: Double = 0.0, from: Account? = null) {
        val now = Instant.now()
        val o = mine(user)[item.sku]
        val base = o?.expiresAt?.takeIf { it.isAfter(now) } ?: now
        val expires = item.durationDays?.let { base.plus(it.toLong(), ChronoUnit.DAYS) }
        if (o == null) mine(user)[item.sku] = Owned(item, expires) else { o.expiresAt = expires; o.warned = false }
        purchases.getOrPut(user.id) { ArrayList() }.add(0, buildJsonObject {
            put("id", server.nextId())
            put("item", buildJsonObject { put("sku", item.sku); put("name", item.name); put("category", item.category) })
            put("price", price); put("source", source); put("created_at", server.now())
            put("duration_days", item.durationDays); put("expires_at", expires?.toString())
            from?.let { put("from_user", it.json()) }
        })
        if (source != "purchase") server.push(user.id, "shop.item.granted", buildJsonObject {
            put("item", item.ref()); put("source", source)
        })
    }

    /** Fills or clears [slot]; the user's cosmetics follow and every online user hears of it. */
    fun equip(user: Account, slot: String, sku: String?, fontEnabled: Boolean? = null) {
        val o = sku?.let { mine(user)[it] }
        if (sku != null && (o == null || slotOf(o.item.category) != slot)) throw HttpError(409, "not_owned", "还没有这件装扮")
        if (o != null && fontEnabled != null) o.fontEnabled = fontEnabled
        slots(user)[slot] = sku
        user.fields["cosmetics"] = JsonObject(slots(user).mapNotNull { (s, v) ->
            val it = mine(user)[v ?: return@mapNotNull null] ?: return@mapNotNull null
            s to buildJsonObject {
                put("sku", it.item.sku); put("name", it.item.name); put("style", it.item.style)
                if (it.fontEnabled) it.item.font?.let { f -> put("font", f) }
            }
        }.toMap())
        val event = buildJsonObject { put("user_id", user.id); put("cosmetics", user.fields["cosmetics"]!!) }
        server.accounts.byId.keys.forEach { server.push(it, "user.cosmetics.updated", event) }
    }

    /**
     * The host's periodic expiry job, run at [now]: warns once of items with under three days
     * left (shop.item.expiring) and takes back those past their time (shop.item.expired).
     */
    fun sweep(now: Instant = Instant.now()) {
        for ((userId, mine) in owned) {
            val user = server.accounts.byId[userId] ?: continue
            for (o in mine.values.toList()) {
                val at = o.expiresAt ?: continue
                val event = buildJsonObject { put("item", o.item.ref()); put("expires_at", at.toString()) }
                if (!at.isAfter(now)) {
                    mine.remove(o.item.sku)
                    val slot = slotOf(o.item.category)
                    if (slots(user)[slot] == o.item.sku) equip(user, slot, null)
                    server.push(userId, "shop.item.expired", event)
                } else if (!o.warned && at.isBefore(now.plus(3, ChronoUnit.DAYS))) {
                    o.warned = true
                    server.push(userId, "shop.item.expiring", event)
                }
            }
        }
    }

    fun purchase(user: Account, item: StubItem): JsonObject {
        val kind = obtainable(user, item)
        if (kind == "owned") throw HttpError(409, "already_owned", "已经拥有这件装扮")
        if (!item.active || kind !in setOf("buy", "level", "renew")) throw HttpError(409, "item_unavailable", "这件装扮现在买不了")
        if (item.price > 0) server.wallet.spend(user, item.price, "shop", "insufficient_coins")
        give(user, item, if (kind == "level") "level" else "purchase", item.price)
        return buildJsonObject {
            put("item", itemJson(user, item))
            put("balance", server.wallet.json(user))
            put("equipped", equippedJson(user))
        }
    }

    fun history(user: Account, limit: Int, offset: Int): JsonObject {
        val all = purchases[user.id].orEmpty()
        return buildJsonObject {
            put("items", JsonArray(all.drop(offset).take(limit)))
            put("total", all.size)
        }
    }
}

val StubServer.shop: Shop get() = area { Shop(this) }

fun StubServer.installShop() {
    handle("GET", "/shop") { server.shop.overview(me) }
    handle("POST", "/shop/items/{id}/purchase") {
        val id = longParam("id")
        server.shop.purchase(me, server.shop.items.firstOrNull { it.id == id } ?: throw HttpError(404, "item_not_found", "没有这件商品"))
    }
    handle("PUT", "/shop/equipped") {
        val slot = str("slot") ?: throw HttpError(422, "invalid_slot", "缺少槽位")
        if (server.shop.categories.none { it.third == slot }) throw HttpError(422, "invalid_slot", "没有这个槽位")
        server.shop.equip(me, slot, str("sku"), (body["font_enabled"] as? JsonPrimitive)?.booleanOrNull)
        buildJsonObject { put("equipped", JsonObject(server.shop.slots(me).mapValues { JsonPrimitive(it.value) })) }
    }
    handle("GET", "/shop/purchases") {
        server.shop.history(me, query("limit")?.toIntOrNull() ?: 20, query("offset")?.toIntOrNull() ?: 0)
    }
    handle("GET", "/shop/fonts/{file}") {
        // The skin font is a copy of a TrueType face this machine has.
        val ttf = java.io.File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")
        if (!ttf.isFile) throw HttpError(404, "not_found", "没有这个字体")
        okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "font/ttf").setBody(okio.Buffer().write(ttf.readBytes()))
    }
}
