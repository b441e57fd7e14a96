/*
 * Reads display details out of a chat message's free-form JSON metadata: quotes, stickers, image
 * lists, voice data, mentions and card summaries. Every function is a stateless read of one
 * Message, so callers may use them in any order. Missing or wrongly typed JSON fields are
 * tolerated rather than thrown on, and end up as null, an empty list, zero or a fixed placeholder
 * label. The card and quote readers first choose a branch by a type string and then fill in
 * defaults per field.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.net.Endpoints
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object Meta {
    data class Quote(val messageId: Long?, val senderName: String, val preview: String)
    data class Voice(val durationMs: Long, val waveform: List<Int>)
    data class Card(val kind: String, val title: String, val subtitle: String?, val avatarUrl: String?)

    /**
     * Both helpers yield null when the key is absent, holds an array or object, or is JSON null;
     * long also yields null for content that is not an integer.
     */
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

    fun imageUrl(url: String?): String? = Endpoints.absolute(url)

    fun quote(message: Message): Quote? {
        val metadata = message.metadata ?: return null
        val elements = metadata["elements"] as? JsonArray
        // The first element whose type is "quote" and whose attrs is an object wins; an element of
        // type quote without object attrs is skipped, and the search continues.
        val element = elements?.firstNotNullOfOrNull { item ->
            val obj = item as? JsonObject ?: return@firstNotNullOfOrNull null
            if (obj.str("type") != "quote") return@firstNotNullOfOrNull null
            obj["attrs"] as? JsonObject
        }
        // The top-level "quote" object is only consulted when no quote element was found.
        val quote = element ?: metadata["quote"] as? JsonObject ?: return null
        // Keys are tried in this order, and the first that parses as a Long is used, so a
        // non-numeric "message_id" falls through to "id".
        val id = listOf("message_id", "id", "messageId").firstNotNullOfOrNull { quote.long(it) }
        val sender = (quote.str("sender_name") ?: quote.str("senderName") ?: quote.str("name"))?.ifBlank { null } ?: "未知用户"
        // A blank or missing preview falls back to a label chosen by type. For example, type
        // "image" gives its image label. An unknown type with no id gives null, and then the whole
        // quote is dropped.
        val preview = (quote.str("preview") ?: quote.str("content"))?.ifBlank { null } ?: when (quote.str("type")) {
            "image" -> "[图片]"
            "forward_bundle" -> "[聊天记录]"
            "file" -> "[文件]"
            "voice" -> "[语音]"
            "gift" -> "[礼物]"
            "poll" -> "[投票]"
            "red_packet" -> "[红包]"
            else -> if (id != null) "[消息]" else null
        } ?: return null
        return Quote(id, sender, preview)
    }

    fun isSticker(message: Message): Boolean {
        if (message.type != "image") return false
        // A true "sticker" flag or a "/stickers/" path in the content is enough; non-image
        // messages are never stickers.
        return message.metadata?.get("sticker")?.jsonPrimitive?.booleanOrNull == true ||
            message.content.contains("/stickers/")
    }

    fun images(message: Message): List<String> =
        (message.metadata?.get("images") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

    fun voice(message: Message): Voice {
        val obj = message.metadata?.get("voice") as? JsonObject
        // Waveform entries that are not integers are dropped, and a missing voice object gives
        // duration 0 with an empty waveform.
        val waveform = (obj?.get("waveform") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }.orEmpty()
        return Voice(obj?.long("duration_ms") ?: 0L, waveform)
    }

    fun isMarkdown(message: Message): Boolean =
        message.metadata?.get("markdown")?.jsonPrimitive?.booleanOrNull == true

    fun mentions(message: Message): List<String> =
        (message.metadata?.get("mentions") as? JsonArray)
            ?.mapNotNull { ((it as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNull }
            .orEmpty()

    fun mentionKind(message: Message, myId: Long?): String? {
        // The sender's own messages, recalled messages and an unknown current user never produce a
        // mention.
        if (myId == null || message.senderId == myId || message.isRecalled) return null
        val metadata = message.metadata ?: return null
        val mentioned = (metadata["mentions"] as? JsonArray)?.any {
            (((it as? JsonObject)?.get("user_id") as? JsonPrimitive)?.longOrNull == myId)
        } == true
        // A personal mention takes precedence over mention_all, so a message carrying both reports
        // "me".
        if (mentioned) return "me"
        return if ((metadata["mention_all"] as? JsonPrimitive)?.booleanOrNull == true) "all" else null
    }

    fun card(message: Message): Card? {
        val metadata = message.metadata
        when (message.type) {
            "forward_bundle" -> return Card("forward", metadata?.str("title") ?: "聊天记录", "合并转发的消息", null)
            "gift" -> {
                val obj = metadata?.get("gift") as? JsonObject
                val gift = obj?.get("gift") as? JsonObject
                val item = obj?.get("item") as? JsonObject
                val name = gift?.str("name") ?: item?.str("name") ?: "礼物"
                // A missing count counts as 1. With name "Rose" and count 3 the title becomes
                // "Rose ×3", and with count 1 it stays "Rose".
                val count = obj?.long("count") ?: 1L
                val toUser = obj?.get("to_user") as? JsonObject
                val target = toUser?.str("display_name")
                val title = if (count > 1) "$name ×$count" else name
                // The recipient and non-blank message are joined with a separator; when both are
                // absent the string is empty and the subtitle becomes null.
                val subtitle = listOfNotNull(target?.let { "送给 $it" }, obj?.str("message")?.takeIf { it.isNotBlank() })
                    .joinToString(" · ")
                return Card("gift", title, subtitle.ifBlank { null }, null)
            }
            "poll" -> {
                val obj = metadata?.get("poll") as? JsonObject
                val title = obj?.str("question") ?: obj?.str("title") ?: "投票"
                return Card("poll", title, "投票", null)
            }
            "red_packet" -> {
                val obj = metadata?.get("red_packet") as? JsonObject
                return Card("redPacket", obj?.str("greeting")?.ifBlank { null } ?: "恭喜发财，大吉大利", "KukeChat 红包", null)
            }
        }
        // Other message types may carry a shared card in their metadata
        val obj = metadata?.get("share_card") as? JsonObject ?: return null
        // A share card without a string type, or with a type outside the listed ones, yields no
        // card.
        val type = obj.str("type") ?: return null
        return when (type) {
            "user" -> Card("user", obj.str("name") ?: "用户", obj.str("bio") ?: "个人名片", obj.str("avatar_url"))
            "group" -> Card("group", obj.str("title") ?: "群聊", "群聊 · ${obj.long("member_count") ?: 0} 名成员", obj.str("avatar_url"))
            "task" -> Card("task", obj.str("title") ?: "任务", "任务", null)
            "teamup" -> Card("teamup", obj.str("title") ?: obj.str("name") ?: "组队名片", "组队名片", obj.str("avatar_url"))
            "post" -> Card("post", obj.str("author_name")?.let { "$it 的动态" } ?: "动态", obj.str("content"), obj.str("author_avatar_url"))
            "bot" -> Card("bot", obj.str("name") ?: "机器人", obj.str("description") ?: "机器人", obj.str("avatar_url"))
            else -> null
        }
    }
}
