package ink.kuke.chat.feature.search

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.net.kcJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/** Message search against the server: per-conversation summaries and paged hits. */
class ChatSearchApi(private val graph: AppGraph) {
    suspend fun summary(query: String, limit: Int = 50): SearchSummary {
        val data = obj(
            graph.api.get("/search/messages/summary?q=${enc(query.trim())}&limit=$limit"),
        )
        val items = (data?.get("items") as? JsonArray)?.mapNotNull { el ->
            val o = obj(el) ?: return@mapNotNull null
            // Entries whose conversation fails to parse are dropped, so their counts never reach
            // the fallback total.
            val convo = parseConversation(obj(o["conversation"])) ?: return@mapNotNull null
            ConversationHits(
                conversation = convo,
                count = (o["count"] as? JsonPrimitive)?.intOrNull ?: 0,
                latestMessageId = long_(o, "latest_message_id"),
                latestAt = str(o, "latest_at"),
            )
        }.orEmpty()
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
        val q = buildString {
            append("limit=$limit")
            if (filter.query.isNotBlank()) append("&q=${enc(filter.query.trim())}")
            // Zero or a negative conversationId leaves out the conversation filter.
            if (conversationId > 0) append("&conversation_id=$conversationId")
            filter.senderId?.let { append("&sender_id=$it") }
            // The category "all" is sent as no category parameter.
            if (filter.category != "all") append("&category=${filter.category}")
            filter.dateFrom?.let { append("&date_from=${enc(it)}") }
            filter.dateTo?.let { append("&date_to=${enc(it)}") }
            if (beforeId != null) append("&before_id=$beforeId")
        }
        val data = obj(graph.api.get("/search/messages?$q"))
        val items = (data?.get("items") as? JsonArray)?.mapNotNull { el ->
            val o = obj(el) ?: return@mapNotNull null
            // A message that fails to decode drops only that hit, not the whole page.
            val msg = o["message"]?.let { runCatching {
                kcJson.decodeFromJsonElement(Message.serializer(), it) }.getOrNull()
            } ?: return@mapNotNull null
            // Each highlight is a [start, end) pair; malformed or empty pairs are skipped.
            val ranges = (o["snippet_highlights"] as? JsonArray)?.mapNotNull { pair ->
                val a = pair as? JsonArray ?: return@mapNotNull null
                val start = (a.getOrNull(0) as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null
                val end = (a.getOrNull(1) as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null
                // Example: [3, 7] gives 3 until 7, covering indices 3 to 6; [5, 5] and [7, 3] are
                // dropped.
                if (end > start) start until end else null
            }.orEmpty()
            SearchHit(
                message = msg,
                conversation = parseConversation(obj(o["conversation"])),
                category = str(o, "category") ?: "text",
                snippet = str(o, "snippet") ?: msg.content,
                highlights = ranges,
            )
        }.orEmpty()
        return SearchPage(
            items = items,
            total = (data?.get("total") as? JsonPrimitive)?.intOrNull ?: items.size,
            totalCapped = (data?.get("total_capped") as? JsonPrimitive)?.booleanOrNull == true,
            hasMore = (data?.get("has_more") as? JsonPrimitive)?.booleanOrNull ?: false,
            nextBeforeId = data?.let { long_(it, "next_before_id") } ?: items.lastOrNull()?.message?.id,
        )
    }
}
