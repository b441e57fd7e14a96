// Stand-in for the KukeChat API host: Group Plus (the tiers and their limits, a group's plan, quotes,
// purchases paid with the wallet's coins, the purchase records, and the group's to-do bar).
// No group has a paid tier unless a test's own call sets one (plus_tier and plus_expires_at) or
// pays for it with coins that a test's own call granted.
package ink.kuke.chat.stub

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/** One tier: members, file space (null: no group files), featured messages and its prices in coins. */
class Tier(val key: String, val name: String, val members: Int, val files: Long?, val featured: Int, val month: Long, val year: Long)

class GroupPlus(private val server: StubServer) {
    val records = ArrayList<Pair<Long, JsonObject>>()

    fun tier(conv: Conv): Tier {
        val key = (conv.fields["plus_tier"] as? JsonPrimitive)?.contentOrNull
        val expires = (conv.fields["plus_expires_at"] as? JsonPrimitive)?.contentOrNull?.let(Instant::parse)
        return TIERS.firstOrNull { it.key == key && expires?.isAfter(Instant.now()) == true } ?: TIERS[0]
    }

    fun limits(t: Tier): JsonObject = buildJsonObject {
        put("member_limit", t.members)
        put("message_limit", 1000)
        put("file_enabled", t.files != null)
        put("file_quota_bytes", t.files)
        put("file_temp_max_bytes", t.files?.let { TEMP_MAX })
        put("featured_limit", t.featured)
    }

    fun info(conv: Conv, viewer: Account): JsonObject = buildJsonObject {
        val t = tier(conv)
        put("conversation_id", conv.id)
        put("tier", t.key)
        put("tier_name", t.name)
        put("expires_at", if (t.key == "free") JsonNull else conv.fields["plus_expires_at"] ?: JsonNull)
        put("permanent", false)
        put("limits", limits(t))
        put("usage", buildJsonObject {
            put("member_count", conv.members.size)
            put("featured_count", conv.messages.count { it.featured })
            put("file_bytes_used", server.fileQuota(conv)["used_bytes"] ?: JsonPrimitive(0))
            put("file_count", server.fileQuota(conv)["file_count"] ?: JsonPrimitive(0))
        })
        put("files", server.fileQuota(conv))
        put("can_purchase", conv.members[viewer.id]?.role in setOf("owner", "admin"))
    }

    /** The price, days, action and forfeited seconds of buying [key] for [period] now, or the refusal. */
    fun quote(conv: Conv, me: Account, key: String?, period: String?): JsonObject {
        server.groups.manager(conv, me)
        val rank = TIERS.indexOfFirst { it.key == key }
        if (rank < 1 || period !in setOf("month", "year")) throw HttpError(422, "bad_plan", "没有这个档位或付费周期")
        val t = TIERS[rank]
        val cur = tier(conv)
        val curRank = TIERS.indexOf(cur)
        if (rank < curRank) throw HttpError(409, "downgrade", "不能降级，请等当前档位到期")
        val days = if (period == "year") 365L else 30L
        val now = Instant.now()
        val curEnd = (conv.fields["plus_expires_at"] as? JsonPrimitive)?.contentOrNull?.let(Instant::parse)
        val action = if (curRank == 0) "new" else if (rank == curRank) "renew" else "upgrade"
        val forfeited = if (action == "upgrade") curEnd!!.epochSecond - now.epochSecond else 0L
        val price = if (period == "year") t.year else t.month
        val balance = server.wallet.balance(me).toLong()
        if (!server.wallet.bound(me)) throw HttpError(409, "ccw_not_bound", "还没有绑定 CCW 账号")
        return buildJsonObject {
            put("conversation_id", conv.id); put("action", action); put("tier", t.key); put("period", period)
            put("days", days); put("price", price); put("current_tier", cur.key)
            put("current_expires_at", if (curRank == 0) null else curEnd.toString())
            put("new_expires_at", (if (action == "renew") curEnd!! else now).plus(days, ChronoUnit.DAYS).toString())
            put("forfeited_seconds", forfeited); put("forfeited_days", forfeited / 86400)
            put("balance", balance); put("enough", balance >= price)
        }
    }

    /** Buys at the quoted price: refuses a changed price or an unconfirmed forfeit, then spends the coins. */
    fun purchase(conv: Conv, me: Account, body: JsonObject): JsonObject {
        val str = { k: String -> (body[k] as? JsonPrimitive)?.contentOrNull }
        val q = quote(conv, me, str("tier"), str("period"))
        val price = q["price"]!!.jsonPrimitive.long
        if (str("expected_price")?.toLongOrNull() != price) throw HttpError(409, "price_changed", "价格有变化")
        if (q["forfeited_seconds"]!!.jsonPrimitive.long > 0 && str("confirm_forfeit") != "true") {
            throw HttpError(409, "forfeit_changed", "请确认剩余时长会作废")
        }
        server.wallet.spend(me, price, "group_plus")
        conv.fields["plus_tier"] = q["tier"]!!
        conv.fields["plus_expires_at"] = q["new_expires_at"]!!
        records += conv.id to buildJsonObject {
            put("id", records.size + 1L); put("source", "purchase"); put("action", q["action"]!!)
            put("tier", q["current_tier"]!!); put("period", q["period"]!!); put("days", q["days"]!!)
            put("amount", price); put("new_tier", q["tier"]!!); put("new_expires_at", q["new_expires_at"]!!)
            put("user", me.json()); put("created_at", server.now())
        }
        server.conversations.pushAll(conv, "group.plus.updated") { buildJsonObject { put("conversation_id", conv.id) } }
        return buildJsonObject { put("plus", info(conv, me)); put("balance", server.wallet.json(me)) }
    }

    companion object {
        const val GIB = 1L shl 30
        const val TEMP_MAX = 100L shl 20
        val TIERS = listOf(
            Tier("free", "免费", 200, null, 10, 0, 0),
            Tier("pro", "Pro", 500, GIB, 50, 30, 300),
            Tier("pro_plus", "Pro+", 1000, 5 * GIB, 100, 60, 600),
            Tier("max", "MAX", 2000, 20 * GIB, 200, 120, 1200),
        )
    }
}

val StubServer.groupPlus: GroupPlus get() = area { GroupPlus(this) }

/** The member limit of the group's tier, checked wherever someone joins. */
fun StubServer.memberLimit(conv: Conv): Int? = if (conv.type == "group") groupPlus.tier(conv).members else null

fun StubServer.installGroupPlus() {
    handle("GET", "/group-plus/plans") {
        buildJsonObject {
            put("enabled", true)
            put("file_max_bytes", GroupPlus.TEMP_MAX)
            put("tiers", JsonArray(GroupPlus.TIERS.mapIndexed { rank, t ->
                JsonObject(server.groupPlus.limits(t) + buildJsonObject {
                    put("key", t.key); put("name", t.name); put("rank", rank)
                    put("price_month", t.month); put("price_year", t.year)
                })
            }))
        }
    }
    handle("GET", "/conversations/{id}/plus") {
        server.groupPlus.info(server.groups.group(longParam("id"), me), me)
    }
    handle("POST", "/conversations/{id}/plus/quote") {
        server.groupPlus.quote(server.groups.group(longParam("id"), me), me, str("tier"), str("period"))
    }
    handle("POST", "/conversations/{id}/plus/purchase") {
        server.groupPlus.purchase(server.groups.group(longParam("id"), me), me, body)
    }
    handle("GET", "/conversations/{id}/plus/records") {
        val conv = server.groups.group(longParam("id"), me)
        server.groups.manager(conv, me)
        val mine = server.groupPlus.records.filter { it.first == conv.id }.map { it.second }.reversed()
        val offset = query("offset")?.toIntOrNull() ?: 0
        buildJsonObject {
            put("items", JsonArray(mine.drop(offset).take(query("limit")?.toIntOrNull() ?: 20)))
            put("total", mine.size)
        }
    }
    handle("GET", "/conversations/{id}/todo") {
        buildJsonObject { put("todo", server.groups.group(longParam("id"), me).fields["group_todo"] ?: JsonNull) }
    }
    handle("PUT", "/conversations/{id}/todo") {
        val conv = server.groups.group(longParam("id"), me)
        server.groups.manager(conv, me)
        val m = server.conversations.message(conv, (body["message_id"] as? JsonPrimitive)?.longOrNull ?: 0, me)
        val todo = buildJsonObject {
            put("message_id", m.id); put("summary", m.content.take(60))
            put("snapshot", server.conversations.messageJson(m)); put("set_by", me.json()); put("set_at", server.now())
        }
        conv.fields["group_todo"] = todo
        server.conversations.pushAll(conv, "group.todo.updated") { buildJsonObject { put("conversation_id", conv.id); put("todo", todo) } }
        buildJsonObject { put("todo", todo) }
    }
    handle("DELETE", "/conversations/{id}/todo") {
        val conv = server.groups.group(longParam("id"), me)
        server.groups.manager(conv, me)
        conv.fields.remove("group_todo") ?: throw HttpError(404, "todo_not_found", "没有群待办")
        server.conversations.pushAll(conv, "group.todo.updated") { buildJsonObject { put("conversation_id", conv.id); put("todo", JsonNull) } }
        buildJsonObject { put("ok", true) }
    }
}
