// Stand-in for the KukeChat API host: conversations, members and messages (/conversations/...),
// the base that the chat, group, self-chat and share areas build on.
package ink.kuke.chat.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class Member(val userId: Long, var role: String = "member") {
    var pinned = false
    var doNotDisturb = false
    var messageSetting = "notify"
    var remark: String? = null
    var lastReadId = 0L
    /** Fields other areas add to the member row (nickname, title, mute…). */
    val fields = LinkedHashMap<String, JsonElement>()
}

class StubMessage(
    val id: Long,
    val conversationId: Long,
    val senderId: Long,
    val type: String,
    val content: String,
    val metadata: JsonObject?,
    val createdAt: String,
    val clientNonce: String?,
) {
    var recalledAt: String? = null
    var featured = false
    /** Emoji to the ids of the users who reacted with it. */
    val reactions = LinkedHashMap<String, LinkedHashSet<Long>>()
    /** Users who deleted it for themselves. */
    val hiddenFor = HashSet<Long>()
}

class Conv(val id: Long, val type: String, var title: String?) {
    val members = LinkedHashMap<Long, Member>()
    val messages = ArrayList<StubMessage>()
    var avatarUrl: String? = null
    var temporary = false
    var updatedAt = ""
    /** Fields other areas add to the conversation object (plus_tier, announcement, …). */
    val fields = LinkedHashMap<String, JsonElement>()
}

class Conversations(private val server: StubServer) {
    val byId = LinkedHashMap<Long, Conv>()

    fun create(type: String, title: String?, owner: Account, others: Collection<Account> = emptyList()): Conv {
        val conv = Conv(server.nextId(), type, title)
        conv.members[owner.id] = Member(owner.id, if (type == "group") "owner" else "member")
        others.forEach { conv.members[it.id] = Member(it.id) }
        conv.updatedAt = server.now()
        byId[conv.id] = conv
        return conv
    }

    /** The direct conversation of two users, made on first use. */
    fun direct(a: Account, b: Account): Conv =
        byId.values.firstOrNull { it.type == "direct" && it.members.keys == setOf(a.id, b.id) }
            ?: create("direct", null, a, listOf(b))

    /** The user's own "my computer" conversation. */
    fun self(a: Account): Conv =
        byId.values.firstOrNull { it.type == "self" && a.id in it.members } ?: create("self", null, a)

    /** The conversation [me] belongs to, or 404 as the real host answers for strangers. */
    fun of(id: Long, me: Account): Conv {
        val conv = byId[id]
        if (conv == null || me.id !in conv.members) throw HttpError(404, "conversation_not_found", "会话不存在")
        return conv
    }

    fun post(conv: Conv, sender: Account, type: String, content: String, metadata: JsonObject? = null, nonce: String? = null): StubMessage {
        val message = StubMessage(server.nextId(), conv.id, sender.id, type, content, metadata, server.now(), nonce)
        conv.messages += message
        conv.updatedAt = message.createdAt
        conv.members[sender.id]?.lastReadId = message.id
        conv.members.keys.forEach { server.push(it, "message.created", messageJson(message, it)) }
        server.afterPost.forEach { it(conv, message) }
        return message
    }

    fun messageJson(m: StubMessage, viewerId: Long? = null): JsonObject = buildJsonObject {
        val sender = server.accounts.byId[m.senderId]
        put("id", m.id)
        put("conversation_id", m.conversationId)
        put("sender_id", m.senderId)
        sender?.let { put("sender", it.json()) }
        put("type", m.type)
        put("content", if (m.recalledAt != null) "" else m.content)
        m.metadata?.let { put("metadata", it) }
        put("created_at", m.createdAt)
        put("recalled_at", m.recalledAt)
        put("featured", m.featured)
        put("client_nonce", m.clientNonce)
        put("reactions", JsonArray(m.reactions.filterValues { it.isNotEmpty() }.map { (emoji, users) ->
            buildJsonObject {
                put("emoji", emoji)
                put("count", users.size)
                put("reacted_by_me", viewerId in users)
                put("users", JsonArray(users.mapNotNull { server.accounts.byId[it]?.json() }))
            }
        }))
    }

    fun json(conv: Conv, viewer: Account): JsonObject = buildJsonObject {
        val me = conv.members[viewer.id]
        val peer = if (conv.type == "direct") conv.members.keys.firstOrNull { it != viewer.id }?.let { server.accounts.byId[it] } else null
        val visible = conv.messages.filter { viewer.id !in it.hiddenFor }
        put("id", conv.id)
        put("type", conv.type)
        put("title", conv.title)
        put("display_title", peer?.let { it.nickname ?: it.username } ?: conv.title)
        put("avatar_url", peer?.avatarUrl ?: conv.avatarUrl)
        put("is_temporary", conv.temporary)
        put("updated_at", conv.updatedAt)
        put("member_count", conv.members.size)
        put("unread_count", visible.count { it.id > (me?.lastReadId ?: 0) && it.senderId != viewer.id })
        visible.lastOrNull()?.let { put("last_message", messageJson(it)) }
        peer?.let { put("direct_user", it.json()) }
        put("my_role", me?.role ?: "member")
        put("my_remark", me?.remark)
        put("my_pinned", me?.pinned ?: false)
        put("my_do_not_disturb", me?.doNotDisturb ?: false)
        put("my_message_setting", me?.messageSetting ?: "notify")
        conv.fields.forEach { (k, v) -> put(k, v) }
    }
}

val StubServer.conversations: Conversations get() = area { Conversations(this) }

fun StubServer.installConversations() {
    handle("GET", "/conversations") {
        val mine = server.conversations.byId.values.filter { me.id in it.members }
            .sortedWith(compareByDescending<Conv> { it.members[me.id]!!.pinned }.thenByDescending { it.updatedAt })
        JsonArray(mine.map { server.conversations.json(it, me) })
    }
    handle("GET", "/conversations/{id}/messages") {
        val conv = server.conversations.of(longParam("id"), me)
        val limit = query("limit")?.toIntOrNull() ?: 50
        val before = query("before_id")?.toLongOrNull() ?: Long.MAX_VALUE
        val page = conv.messages.filter { it.id < before && me.id !in it.hiddenFor }.takeLast(limit)
        JsonArray(page.map { server.conversations.messageJson(it, me.id) })
    }
    handle("POST", "/conversations/{id}/messages") {
        val conv = server.conversations.of(longParam("id"), me)
        val type = str("type") ?: "text"
        val content = str("content").orEmpty()
        if (type == "text" && content.isBlank()) throw HttpError(422, "empty_message", "消息不能为空")
        server.conversations.messageJson(
            server.conversations.post(conv, me, type, content, body["metadata"] as? JsonObject, str("client_nonce")),
            me.id,
        )
    }
    handle("GET", "/conversations/{id}/members") {
        val conv = server.conversations.of(longParam("id"), me)
        JsonArray(conv.members.values.map { m ->
            buildJsonObject {
                put("user_id", m.userId)
                put("role", m.role)
                put("user", server.accounts.byId[m.userId]?.json() ?: JsonObject(emptyMap()))
                m.fields.forEach { (k, v) -> put(k, v) }
            }
        })
    }
    handle("POST", "/conversations/{id}/read") {
        val conv = server.conversations.of(longParam("id"), me)
        val upTo = (body["message_id"] as? JsonPrimitive)?.longOrNull ?: conv.messages.lastOrNull()?.id ?: 0L
        val member = conv.members.getValue(me.id)
        if (upTo > member.lastReadId) member.lastReadId = upTo
        server.push(me.id, "conversation.read", buildJsonObject {
            put("conversation_id", conv.id)
            put("user_id", me.id)
            put("message_id", member.lastReadId)
        })
        buildJsonObject { put("ok", true) }
    }
}

