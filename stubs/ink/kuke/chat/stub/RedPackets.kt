// Stand-in for the KukeChat API host: red packets in a conversation (/red-packets/...). Sending one
// takes the coins from the sender's wallet, each claim credits the claimant's, and what is left when
// the packet expires goes back to the sender.
package ink.kuke.chat.stub

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.random.Random
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class StubRedPacket(val id: Long, val conv: Conv, val sender: Account, val kind: String, val total: Int, val count: Int, val greeting: String?, val targetId: Long?) {
    var messageId = 0L
    val createdAt: Instant = Instant.now()
    var expiresAt: Instant = createdAt.plus(RedPackets.EXPIRE_HOURS.toLong(), ChronoUnit.HOURS)
    var finishedAt: Instant? = null
    var refunded = 0
    /** The shares still to be claimed, drawn in order. */
    val shares = ArrayList<Int>()
    /** Claimant, amount and when, in claim order. */
    val claims = ArrayList<Triple<Long, Int, Instant>>()
    val status: String get() = when {
        claims.size == count -> "finished"
        !expiresAt.isAfter(Instant.now()) -> "expired"
        else -> "active"
    }
}

class RedPackets(private val server: StubServer) {
    val byId = LinkedHashMap<Long, StubRedPacket>()

    /** Sends [amount] coins as [count] shares into [conv]: equal shares, or random ones for "lucky". */
    fun send(conv: Conv, sender: Account, kind: String, amount: Int, count: Int, greeting: String? = null, targetId: Long? = null): StubRedPacket {
        if (kind !in setOf("normal", "lucky")) throw HttpError(422, "invalid_kind", "红包类型不对")
        if (amount !in 1..MAX_TOTAL) throw HttpError(422, "invalid_amount", "金额要在 1–$MAX_TOTAL 币之间")
        if (count !in 1..MAX_COUNT || amount < count) throw HttpError(422, "invalid_count", "个数要在 1–$MAX_COUNT 之间，每个至少 1 币")
        if (targetId != null && (targetId !in conv.members || targetId == sender.id || count != 1)) {
            throw HttpError(422, "invalid_target", "专属红包要给群里的另一位成员，且只有 1 个")
        }
        if (sentToday(sender) >= DAILY_LIMIT) throw HttpError(429, "daily_limit", "今天发的红包已经到上限了")
        server.wallet.spend(sender, amount, "red_packet")
        val packet = StubRedPacket(server.nextId(), conv, sender, kind, amount, count, greeting?.trim()?.ifEmpty { null }, targetId)
        packet.shares += split(kind, amount, count)
        byId[packet.id] = packet
        val meta = buildJsonObject {
            put("red_packet", buildJsonObject {
                put("id", packet.id); put("kind", kind); put("greeting", packet.greeting); put("count", count); put("target_user_id", targetId)
            })
        }
        packet.messageId = server.conversations.post(conv, sender, "red_packet", packet.greeting ?: "[红包]", meta).id
        return packet
    }

    private fun split(kind: String, amount: Int, count: Int): List<Int> {
        if (kind == "normal") return List(count) { amount / count + if (it < amount % count) 1 else 0 }
        // Each share gets 1 coin, the rest falls at random cuts.
        val cuts = (List(count - 1) { Random.nextInt(amount - count + 1) } + listOf(0, amount - count)).sorted()
        return cuts.zipWithNext { a, b -> b - a + 1 }
    }

    fun sentToday(user: Account): Int = byId.values.count { it.sender.id == user.id && it.createdAt.isAfter(Instant.now().truncatedTo(ChronoUnit.DAYS)) }

    /** Ends an expired packet once, refunding what is left to its sender. */
    fun settle(p: StubRedPacket): StubRedPacket {
        if (p.status == "expired" && p.shares.isNotEmpty()) {
            p.finishedAt = p.expiresAt
            p.refunded = p.shares.sum()
            p.shares.clear()
            if (p.refunded > 0) server.wallet.credit(p.sender, p.refunded, "red_packet_refunded")
        }
        return p
    }

    fun of(id: Long, me: Account): StubRedPacket {
        val p = byId[id] ?: throw HttpError(404, "not_found", "这个红包不存在了")
        if (me.id !in p.conv.members) throw HttpError(403, "not_member", "你不在这个会话里")
        return settle(p)
    }

    /** [user] claims a share: the next one in line goes to their wallet and every member hears of it. */
    fun claim(id: Long, user: Account): Int {
        val p = of(id, user)
        if (p.sender.id == user.id) throw HttpError(409, "own_packet", "不能领自己发的红包")
        if (p.claims.any { it.first == user.id }) throw HttpError(409, "already_claimed", "你已经领过了")
        if (p.status != "active") throw HttpError(409, p.status, if (p.status == "expired") "红包已过期" else "红包已领完")
        if (p.targetId != null && p.targetId != user.id) throw HttpError(403, "not_target", "这是给别人的专属红包")
        val amount = p.shares.removeAt(0)
        p.claims += Triple(user.id, amount, Instant.now())
        if (p.shares.isEmpty()) p.finishedAt = Instant.now()
        server.wallet.credit(user, amount, "red_packet_received")
        server.conversations.pushAll(p.conv, "red_packet.updated") {
            buildJsonObject { put("conversation_id", p.conv.id); put("id", p.id); put("claimed_count", p.claims.size); put("status", p.status) }
        }
        return amount
    }

    fun json(p: StubRedPacket, viewer: Long): JsonObject = buildJsonObject {
        val best = if (p.kind == "lucky" && p.status == "finished") p.claims.maxByOrNull { it.second } else null
        put("id", p.id); put("conversation_id", p.conv.id); put("message_id", p.messageId); put("kind", p.kind)
        put("greeting", p.greeting); put("sender", p.sender.json()); put("total", p.total); put("count", p.count)
        put("claimed_count", p.claims.size); put("claimed_amount", p.claims.sumOf { it.second }); put("status", p.status)
        put("refunded_amount", p.refunded); put("created_at", p.createdAt.toString()); put("expires_at", p.expiresAt.toString())
        put("finished_at", p.finishedAt?.toString())
        put("target_user_id", p.targetId); put("target", p.targetId?.let { server.accounts.byId[it]?.json() } ?: JsonNull)
        put("my_claim", p.claims.firstOrNull { it.first == viewer }?.let { buildJsonObject { put("amount", it.second) } } ?: JsonNull)
        put("claims", JsonArray(p.claims.map { c ->
            buildJsonObject {
                put("user", server.accounts.byId[c.first]?.json() ?: JsonNull); put("amount", c.second)
                put("is_luckiest", c === best); put("created_at", c.third.toString())
            }
        }))
    }

    companion object {
        const val MAX_TOTAL = 2000
        const val MAX_COUNT = 100
        const val DAILY_LIMIT = 20
        const val EXPIRE_HOURS = 24
    }
}

val StubServer.redPackets: RedPackets get() = area { RedPackets(this) }

fun StubServer.installRedPackets() {
    handle("GET", "/red-packets/config") {
        buildJsonObject {
            put("enabled", true)
            put("sent_today", server.redPackets.sentToday(me))
            put("features", JsonArray(emptyList()))
            put("limits", buildJsonObject {
                put("max_total", RedPackets.MAX_TOTAL); put("max_count", RedPackets.MAX_COUNT); put("min_each", 1)
                put("daily_limit", RedPackets.DAILY_LIMIT); put("expire_hours", RedPackets.EXPIRE_HOURS)
            })
        }
    }
    handle("POST", "/red-packets") {
        val conv = server.conversations.of((body["conversation_id"] as? JsonPrimitive)?.longOrNull ?: 0, me)
        fun int(key: String) = (body[key] as? JsonPrimitive)?.intOrNull
        val target = (body["target_user_id"] as? JsonPrimitive)?.longOrNull
        val count = if (conv.type == "group") int("count") ?: 0 else 1
        val p = server.redPackets.send(conv, me, str("kind") ?: "normal", int("amount") ?: 0, count, str("greeting"), target)
        buildJsonObject {
            put("message", server.conversations.messageJson(conv.messages.first { it.id == p.messageId }, me.id))
            put("red_packet", server.redPackets.json(p, me.id))
        }
    }
    handle("GET", "/conversations/{id}/red-packets/pending") {
        val conv = server.conversations.of(longParam("id"), me)
        val open = server.redPackets.byId.values.map { server.redPackets.settle(it) }.filter { p ->
            p.conv === conv && p.status == "active" && p.sender.id != me.id && (p.targetId ?: me.id) == me.id && p.claims.none { it.first == me.id }
        }
        buildJsonObject {
            put("items", JsonArray(open.map { p ->
                buildJsonObject {
                    put("id", p.id); put("message_id", p.messageId); put("kind", p.kind)
                    put("expires_at", p.expiresAt.toString()); put("created_at", p.createdAt.toString())
                }
            }))
        }
    }
    handle("GET", "/red-packets/mine") {
        val all = server.redPackets.byId.values.map { server.redPackets.settle(it) }.reversed()
        val sent = query("direction") == "sent"
        val rows = if (sent) all.filter { it.sender.id == me.id }.map { it to it.total }
        else all.mapNotNull { p -> p.claims.firstOrNull { it.first == me.id }?.let { p to it.second } }
        val offset = query("offset")?.toIntOrNull() ?: 0
        buildJsonObject {
            put("total", rows.size)
            put("sum", rows.sumOf { it.second })
            put("items", JsonArray(rows.drop(offset).take(query("limit")?.toIntOrNull() ?: 20).map { (p, amount) ->
                if (sent) server.redPackets.json(p, me.id) else buildJsonObject {
                    put("amount", amount)
                    put("created_at", p.claims.first { it.first == me.id }.third.toString())
                    put("red_packet", server.redPackets.json(p, me.id))
                }
            }))
        }
    }
    handle("GET", "/red-packets/{id}") { server.redPackets.json(server.redPackets.of(longParam("id"), me), me.id) }
    handle("POST", "/red-packets/{id}/claim") {
        val amount = server.redPackets.claim(longParam("id"), me)
        buildJsonObject {
            put("amount", amount)
            put("red_packet", server.redPackets.json(server.redPackets.byId.getValue(longParam("id")), me.id))
        }
    }
}
