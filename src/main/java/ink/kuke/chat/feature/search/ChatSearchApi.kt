/*
 * Builds query strings for the server's message search endpoints, sends them through graph.api.get
 * and turns the loosely typed JSON replies into SearchSummary and SearchPage values. Both calls
 * use the small JsonObject helpers and parseConversation, so an item without a usable object,
 * conversation id or decodable message is dropped rather than failing the whole reply. Missing
 * totals fall back to figures computed from the items that were kept. Paging in search works by
 * the caller passing the returned nextBeforeId back in as beforeId.
 */
package ink.kuke.chat.feature.search

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.net.kcJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import ink.kuke.chat.core.model.User
import java.net.URLEncoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** Message search against the server: per-conversation summaries and paged hits. */
class ChatSearchApi(private val graph: AppGraph) {
    suspend fun summary(query: String, limit: Int = 50): SearchSummary {
        // The query is trimmed and encoded before sending, and the limit is sent unchanged.
        val data = graph.api.get("/search/messages/summary?q=${enc(query.trim())}&limit=$limit").obj()
        val items = (data?.get("items") as? JsonArray)?.mapNotNull { el ->
            val o = el.obj() ?: return@mapNotNull null
            // An item whose conversation has no numeric id is skipped, so its count also leaves
            // the fallback total.
            val convo = parseConversation(o["conversation"].obj()) ?: return@mapNotNull null
            ConversationHits(
                conversation = convo,
                count = (o["count"] as? JsonPrimitive)?.intOrNull ?: 0,
                latestMessageId = o.long("latest_message_id"),
                latestAt = o.str("latest_at"),
            )
        }.orEmpty()
        // Without a server total, the counts of the kept items are summed, so counts 3 and 4 give
        // 7.
        return SearchSummary(
            total = (data?.get("total") as? JsonPrimitive)?.intOrNull ?: items.sumOf { it.count },
            items = items,
        )
    }

    /** Cursor pagination is [SearchPage.nextBeforeId]; no offsets. */
    suspend fun search(
        filter: SearchFilter,
        conversationId: Long,
        beforeId: Long? = null,
        limit: Int = 20,
    ): SearchPage {
        // Only narrowing parameters are appended: a blank query, a conversationId of zero or less,
        // a null sender or date, and category "all" are all left out.
        val q = buildString {
            append("limit=$limit")
            if (filter.query.isNotBlank()) append("&q=${enc(filter.query.trim())}")
            if (conversationId > 0) append("&conversation_id=$conversationId")
            filter.senderId?.let { append("&sender_id=$it") }
            // The category is inserted as is, without passing through enc.
            if (filter.category != "all") append("&category=${filter.category}")
            filter.dateFrom?.let { append("&date_from=${enc(it)}") }
            filter.dateTo?.let { append("&date_to=${enc(it)}") }
            if (beforeId != null) append("&before_id=$beforeId")
        }
        val data = graph.api.get("/search/messages?$q").obj()
        val items = (data?.get("items") as? JsonArray)?.mapNotNull { el ->
            val o = el.obj() ?: return@mapNotNull null
            // A message that fails to decode drops the whole hit rather than just its message.
            val msg = o["message"]?.let { runCatching {
                kcJson.decodeFromJsonElement(Message.serializer(), it) }.getOrNull()
            } ?: return@mapNotNull null
            // Each highlight is a [start, end) pair; malformed or empty pairs are skipped.
            val ranges = (o["snippet_highlights"] as? JsonArray)?.mapNotNull { pair ->
                val a = pair as? JsonArray ?: return@mapNotNull null
                val start = (a.getOrNull(0) as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null
                val end = (a.getOrNull(1) as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null
                // For example, [4, 9] becomes 4 until 9, which covers indices 4 to 8, while [5, 5]
                // is dropped.
                if (end > start) start until end else null
            }.orEmpty()
            SearchHit(
                message = msg,
                conversation = parseConversation(o["conversation"].obj()),
                category = o.str("category") ?: "text",
                snippet = o.str("snippet") ?: msg.content,
                snippetHighlights = ranges,
            )
        }.orEmpty()
        // totalCapped is true only for an explicit JSON true, and nextBeforeId falls back to the
        // last kept hit's id, or null when no hits remain.
        return SearchPage(
            hits = items,
            total = (data?.get("total") as? JsonPrimitive)?.intOrNull ?: items.size,
            totalCapped = (data?.get("total_capped") as? JsonPrimitive)?.booleanOrNull == true,
            hasMore = (data?.get("has_more") as? JsonPrimitive)?.booleanOrNull ?: false,
            nextBeforeId = data?.long("next_before_id") ?: items.lastOrNull()?.message?.id,
        )
    }
}

internal fun JsonElement?.obj(): JsonObject? = this as? JsonObject

internal fun JsonObject.str(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull

internal fun JsonObject.long(key: String): Long? = (get(key) as? JsonPrimitive)?.longOrNull

/**
 * Returns null when the object is missing or has no numeric id, and the callers treat null as an
 * item to skip.
 */
internal fun parseConversation(obj: JsonObject?): SearchConversation? {
    if (obj == null) return null
    val id = obj.long("id") ?: return null
    val directUser = obj["direct_user"].obj()?.let {
        kotlin.runCatching { kcJson.decodeFromJsonElement(User.serializer(), it) }.getOrNull()
    }
    val type = obj.str("type")
    // The user's own device conversation gets a fixed title and no peer
    if (type == "self") {
        return SearchConversation(
            id = id,
            isGroup = false,
            displayTitle = "\u6211\u7684\u7535\u8111",
            avatarUrl = null,
            plusTier = "free",
            directUser = null,
            isSelf = true,
        )
    }
    // Blank titles count as missing, so the order is display_title, then title, then the peer's
    // display name, and finally a fixed prefix followed by the id.
    val title = obj.str("display_title")?.takeIf(String::isNotBlank)
        ?: obj.str("title")?.takeIf(String::isNotBlank)
        ?: directUser?.displayName
        ?: "\u4f1a\u8bdd $id"
    return SearchConversation(
        id = id,
        isGroup = type == "group",
        displayTitle = title,
        avatarUrl = obj.str("avatar_url") ?: directUser?.avatarUrl,
        plusTier = obj.str("plus_tier") ?: "free",
        directUser = directUser,
    )
}

/**
 * Form encoding turns spaces into "+" rather than "%20".
 */
internal fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
