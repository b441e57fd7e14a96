// Stand-in for the KukeChat API host: Group Plus (the tiers and their limits, a group's plan).
// No group has a paid tier unless a test's own call sets one (plus_tier and plus_expires_at).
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
}
