/*
 * Wraps the server's bot endpoints as suspend calls on the injected Api, decoding JSON replies
 * through kcJson into Bot, BotDashboard, BotReview, BotSquarePage and BotKey values. List
 * endpoints pass their response through asItems before decoding. Write calls build their JSON
 * bodies inline and leave out optional fields that are blank or null. The class keeps no state of
 * its own, so calls can be made in any order.
 */
package ink.kuke.chat.feature.bots

import ink.kuke.chat.core.net.Api
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.feature.tasks.asItems
import java.net.URLEncoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** 机器人接口：广场、我的、装入会话、创建、密钥。 */
class BotApi(private val api: Api) {

    /**
     * Shared by mine and reviews: the response goes through asItems, then each element is decoded
     * with the given serializer, and a decoding error propagates to the caller.
     */
    private fun <T> list(element: JsonElement, serializer: KSerializer<T>): List<T> =
        kcJson.decodeFromJsonElement(ListSerializer(serializer), asItems(element))

    /** 广场：query 非空时作为 q 参数。 */
    suspend fun square(query: String, offset: Int = 0, limit: Int = 30): BotSquarePage {
        // A blank query adds no q parameter; otherwise the trimmed text is URL-encoded, e.g. " a b
        // " becomes "&q=a+b".
        val q = if (query.isBlank()) "" else "&q=${URLEncoder.encode(query.trim(), "UTF-8")}"
        return kcJson.decodeFromJsonElement(
            BotSquarePage.serializer(),
            api.get("/bots/square?limit=$limit&offset=$offset$q")
        )
    }

    /** 我创建的 Bot。 */
    suspend fun mine(): List<Bot> = list(api.get("/bots/mine"), Bot.serializer())

    /** 详情。 */
    suspend fun bot(id: Long): Bot = kcJson.decodeFromJsonElement(Bot.serializer(), api.get("/bots/$id"))

    /** 由用户 id 取 Bot。 */
    suspend fun botByUser(userId: Long): Bot =
        kcJson.decodeFromJsonElement(Bot.serializer(), api.get("/bots/by-user/$userId"))

    /** 数据看板。 */
    suspend fun dashboard(id: Long): BotDashboard =
        kcJson.decodeFromJsonElement(BotDashboard.serializer(), api.get("/bots/$id/dashboard"))

    /** 评价列表。 */
    suspend fun reviews(id: Long): List<BotReview> = list(api.get("/bots/$id/reviews"), BotReview.serializer())

    /** 我的评分 upsert。 */
    suspend fun saveReview(id: Long, rating: Int, content: String) {
        api.put("/bots/$id/reviews/me", buildJsonObject {
            put("rating", rating)
            // Blank content omits the field entirely, so only the rating is upserted.
            if (content.isNotBlank()) put("content", content.trim())
        })
    }

    /** 发表回复（parentId 为空 = 一级；否则为嵌套回复）。 */
    suspend fun replyReview(botId: Long, reviewId: Long, content: String, parentId: Long?) {
        api.post("/bots/$botId/reviews/$reviewId/replies", buildJsonObject {
            put("content", content.trim())
            // parent_id is sent only for a nested reply; null makes a first-level reply.
            if (parentId != null) put("parent_id", parentId)
        })
    }

    /** 点赞（回复 id=null → 评价本身）。 */
    suspend fun likeReview(botId: Long, reviewId: Long, replyId: Long? = null) {
        // With a replyId the like targets that reply; without one it targets the review, e.g.
        // botId 1 and reviewId 2 give /bots/1/reviews/2/like.
        val path = if (replyId != null) "/bots/$botId/reviews/$reviewId/replies/$replyId"
        else "/bots/$botId/reviews/$reviewId"
        api.post("$path/like")
    }

    /** 装入会话。 */
    suspend fun install(botId: Long, conversationId: Long) {
        api.post("/bots/$botId/install", buildJsonObject {
            put("conversation_id", conversationId)
            // Both receive flags are always sent as true, so callers cannot turn them off.
            put("receive_messages", true)
            put("receive_member_events", true)
        })
    }

    /** 创建机器人：返回 Bot + 明文 key。 */
    suspend fun create(body: JsonObject): BotKey {
        // The cast throws ClassCastException if the reply is not a JSON object.
        val r = api.post("/bots", body) as JsonObject
        // A bot that fails to decode becomes null instead of failing the call, so the key is still
        // returned.
        val bot = r["bot"]?.let { runCatching { kcJson.decodeFromJsonElement(Bot.serializer(), it) }.getOrNull() }
        // A missing or null key yields an empty string.
        val key = r["key"]?.jsonPrimitive?.contentOrNull ?: ""
        return BotKey(bot, key)
    }

    suspend fun update(id: Long, body: JsonObject): Bot =
        kcJson.decodeFromJsonElement(Bot.serializer(), api.patch("/bots/$id", body))

    /** 重置密钥，返回新明文 key。 */
    suspend fun rotateKey(id: Long): String =
        ((api.post("/bots/$id/rotate-key") as? JsonObject)
            ?.get("key") as? JsonPrimitive)?.contentOrNull ?: ""

    suspend fun delete(id: Long) {
        api.delete("/bots/$id")
    }

    /**
     * 为机器人开一个临时私聊并返回其会话 id。
     */
    suspend fun directChat(botUserId: Long): Long {
        val r = api.post("/conversations/direct", buildJsonObject {
            put("user_id", botUserId)
            put("temporary", true)
        })
        // A missing id, or one that does not parse as a Long, throws IllegalStateException.
        return (r as JsonObject)["id"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
            ?: throw IllegalStateException("没拿到会话")
    }
}
