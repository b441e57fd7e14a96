// Stand-in for the KukeChat API host: gifts (/gifts/..., /users/{id}/gifts): the gift catalogue,
// sending a gift or a shop item paid from the Wallet, the records, each user's gift wall and charm,
// the charm board, and the gift.received event.
package ink.kuke.chat.stub

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class StubGift(val key: String, val name: String, val icon: String, val price: Int, val tier: Int, val sort: Int) {
    var active = true

    fun json(): JsonObject = buildJsonObject {
        put("key", key); put("name", name); put("icon", icon); put("price", price); put("tier", tier)
    }
}

class GiftSend(
    val id: Long, val from: Account, val to: Account, val gift: StubGift?, val item: StubItem?, val count: Int,
    val amount: Int, val conversationId: Long?, val message: String?, val onBirthday: Boolean, val createdAt: String,
) {
    var messageId: Long? = null
    val day: LocalDate = LocalDate.now(CHINA)
}

private val CHINA = ZoneId.of("Asia/Shanghai")

class Gifts(private val server: StubServer) {
    var enabled = true
    val messageMax = 60
    val countMax = 99
    var dailySendLimit = 200
    val gifts = arrayListOf(
        StubGift("flower", "小花", "flower", 1, 1, 1),
        StubGift("heart", "爱心", "heart", 5, 1, 2),
        StubGift("cake", "蛋糕", "cake", 20, 2, 3),
        StubGift("rocket", "火箭", "rocket", 100, 3, 4),
    )
    val sends = ArrayList<GiftSend>()

    fun charm(user: Account): Int = sends.filter { it.to.id == user.id }.sumOf { it.amount }

    private fun sentToday(user: Account) = sends.count { it.from.id == user.id && it.day == LocalDate.now(CHINA) }

    fun userJson(a: Account): JsonObject = buildJsonObject {
        put("id", a.id); put("username", a.username); put("nickname", a.nickname)
        put("display_name", a.nickname ?: a.username); put("avatar_url", a.avatarUrl); put("charm", charm(a))
    }

    fun recordJson(s: GiftSend): JsonObject = buildJsonObject {
        put("id", s.id); put("kind", if (s.item != null) "item" else "gift")
        s.gift?.let { put("gift", it.json()) }
        s.item?.let { put("item", it.ref()) }
        put("count", s.count); put("amount", s.amount)
        put("from_user", userJson(s.from)); put("to_user", userJson(s.to))
        put("conversation_id", s.conversationId); put("message_id", s.messageId)
        put("message", s.message); put("on_birthday", s.onBirthday); put("created_at", s.createdAt)
    }

    fun catalog(me: Account): JsonObject = buildJsonObject {
        put("enabled", enabled)
        put("charm_label", "心意值")
        put("gifts", JsonArray(gifts.map { g -> JsonObject(g.json() + mapOf("sort" to JsonPrimitive(g.sort), "is_active" to JsonPrimitive(g.active))) }))
        put("limits", buildJsonObject { put("message_max", messageMax); put("count_max", countMax); put("daily_send_limit", dailySendLimit) })
        put("sent_today", sentToday(me))
    }

    /** POST /gifts: checks the send as the real host does, pays it, records it and tells the recipient. */
    fun send(me: Account, body: JsonObject): JsonObject {
        fun p(key: String) = body[key] as? JsonPrimitive
        if (!enabled) throw HttpError(403, "disabled", "礼物功能没有开放")
        val to = p("to_user_id")?.longOrNull?.let { server.accounts.byId[it] }
        if (to == null || to.id == me.id) throw HttpError(422, "invalid_target", "不能送给这个人")
        val conv = p("conversation_id")?.longOrNull?.let { id ->
            server.conversations.byId[id]?.takeIf { me.id in it.members && to.id in it.members }
                ?: throw HttpError(403, "not_member", "你或者对方不在这个会话里")
        }
        val isItem = p("kind")?.content == "item"
        val gift = if (isItem) null else gifts.firstOrNull { it.key == p("gift_key")?.content && it.active }
            ?: throw HttpError(422, "invalid_gift", "没有这个礼物")
        val item = if (!isItem) null else server.shop.items.firstOrNull {
            it.sku == p("item_sku")?.content && it.active && it.price > 0 && it.category in setOf("frame", "bubble")
        } ?: throw HttpError(409, "not_giftable", "这件商品不能送")
        val count = if (isItem) 1 else p("count")?.intOrNull ?: 0
        if (count !in 1..countMax) throw HttpError(422, "invalid_count", "数量不对")
        val note = p("message")?.content?.trim().orEmpty()
        if (note.length > messageMax) throw HttpError(422, "message_too_long", "留言最多 $messageMax 个字")
        if (item != null && server.shop.owns(to, item.sku, permanently = true)) throw HttpError(409, "recipient_owns", "对方已经永久拥有")
        if (sentToday(me) >= dailySendLimit) throw HttpError(429, "daily_limit", "今天送礼物的次数用完了")
        val amount = item?.price?.toInt() ?: (gift!!.price * count)
        server.wallet.spend(me, amount, "gift")
        val birthday = (to.fields["is_birthday_today"] as? JsonPrimitive)?.booleanOrNull == true
        val send = GiftSend(server.nextId(), me, to, gift, item, count, amount, conv?.id, note.ifEmpty { null }, birthday, server.now())
        sends += send
        if (item != null) server.shop.give(to, item, "gift", from = me)
        val message = conv?.let { c ->
            server.conversations.post(c, me, "gift", "[礼物]", buildJsonObject { put("gift", recordJson(send)) })
                .also { send.messageId = it.id }
        }
        server.push(to.id, "gift.received", buildJsonObject { put("record", recordJson(send)) })
        return buildJsonObject {
            put("record", recordJson(send))
            put("message", message?.let { server.conversations.messageJson(it, me.id) } ?: JsonNull)
            put("balance", server.wallet.json(me))
        }
    }

    fun page(list: List<GiftSend>, limit: Int, offset: Int): JsonObject = buildJsonObject {
        val newest = list.asReversed()
        put("items", JsonArray(newest.drop(offset).take(limit).map { recordJson(it) }))
        put("total", list.size)
        put("sum", list.sumOf { it.amount })
    }

    /** A user's wall: what they received, summed by gift or item. */
    fun wall(user: Account): JsonObject {
        val mine = sends.filter { it.to.id == user.id }
        val groups = mine.groupBy { it.gift?.key ?: ("item:" + it.item!!.sku) }.values
        return buildJsonObject {
            put("charm", charm(user))
            put("total_count", mine.sumOf { it.count })
            put("summary", JsonArray(groups.map { g ->
                val last = g.last()
                buildJsonObject {
                    put("kind", if (last.item != null) "item" else "gift")
                    last.gift?.let { put("gift", it.json()) }
                    last.item?.let { put("item", it.ref()) }
                    put("count", g.sumOf { it.count })
                    put("last_at", last.createdAt)
                }
            }))
        }
    }

    fun board(me: Account, limit: Int): JsonObject {
        val ranked = server.accounts.byId.values.map { it to charm(it) }.filter { it.second > 0 }.sortedByDescending { it.second }
        val myRank = ranked.indexOfFirst { it.first.id == me.id }.takeIf { it >= 0 }?.plus(1)
        return buildJsonObject {
            put("items", JsonArray(ranked.take(limit).mapIndexed { i, (a, c) ->
                buildJsonObject { put("rank", i + 1); put("user", a.json()); put("charm", c) }
            }))
            put("me", buildJsonObject { put("rank", myRank); put("charm", charm(me)) })
        }
    }
}

val StubServer.gifts: Gifts get() = area { Gifts(this) }

fun StubServer.installGifts() {
    handle("GET", "/gifts/catalog") { server.gifts.catalog(me) }
    handle("POST", "/gifts") { server.gifts.send(me, body) }
    handle("GET", "/gifts/mine") {
        val sent = query("direction") == "sent"
        val list = server.gifts.sends.filter { (if (sent) it.from else it.to).id == me.id }
        server.gifts.page(list, query("limit")?.toIntOrNull() ?: 20, query("offset")?.toIntOrNull() ?: 0)
    }
    handle("GET", "/gifts/leaderboard") { server.gifts.board(me, query("limit")?.toIntOrNull() ?: 50) }
    handle("GET", "/users/{id}/gifts") {
        me
        server.gifts.wall(server.accounts.byId[longParam("id")] ?: throw HttpError(404, "user_not_found", "用户不存在"))
    }
    handle("GET", "/users/{id}/gifts/records") {
        me
        val id = longParam("id")
        val key = query("gift_key")
        val sku = query("item_sku")
        val list = server.gifts.sends.filter { s ->
            s.to.id == id && (if (sku != null) s.item?.sku == sku else s.gift?.key == key)
        }
        server.gifts.page(list, query("limit")?.toIntOrNull() ?: 20, query("offset")?.toIntOrNull() ?: 0)
    }
}
