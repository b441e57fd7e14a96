// Stand-in for the KukeChat API host: conversations, members and messages (/conversations/...),
// the base that the chat, group, self-chat and share areas build on.
package ink.kuke.chat.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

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
    /** Users who bookmarked it. */
    val bookmarkedBy = LinkedHashSet<Long>()
    var transcript: String? = null
}

class Conv(val id: Long, val type: String, var title: String?) {
    val members = LinkedHashMap<Long, Member>()
    val messages = ArrayList<StubMessage>()
    var avatarUrl: String? = null
    var temporary = false
    var updatedAt = ""
    /** Featured entries, oldest first: entry id, message, who set it and when. */
    val featured = ArrayList<Triple<Long, StubMessage, Pair<Long, String>>>()
    /** Fields other areas add to the conversation object (plus_tier, announcement, …). */
    val fields = LinkedHashMap<String, JsonElement>()
}

class Conversations(private val server: StubServer) {
    val byId = LinkedHashMap<Long, Conv>()
    /** Uploaded message media by file name: content type and bytes. */
    val media = HashMap<String, Pair<String, ByteArray>>()
    /**
     * The stand-in's speech engine: the words a test says a voice clip (by its URL) holds. A clip
     * with no words here is one the engine cannot make out.
     */
    val speech = HashMap<String, String>()
    /** Bilibili videos the stand-in knows, by BV id: the site itself is never reached. */
    val videos = HashMap<String, JsonObject>()
    /** Button presses handed on to bots, oldest first. */
    val interactions = ArrayList<JsonObject>()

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
        conv.members.values.forEach { it.fields.remove("closed") }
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
        m.metadata?.let { put("metadata", server.pollView(it, viewerId)) }
        put("created_at", m.createdAt)
        put("recalled_at", m.recalledAt)
        put("featured", m.featured)
        put("client_nonce", m.clientNonce)
        put("voice_transcript", m.transcript)
        put("reactions", reactionsJson(m, viewerId))
    }

    fun reactionsJson(m: StubMessage, viewerId: Long?) = JsonArray(m.reactions.filterValues { it.isNotEmpty() }.map { (emoji, users) ->
        buildJsonObject {
            put("emoji", emoji)
            put("count", users.size)
            put("reacted_by_me", viewerId in users)
            put("users", JsonArray(users.mapNotNull { server.accounts.byId[it]?.json() }))
        }
    })

    /** The message [me] can still see in [conv], or 404. */
    fun message(conv: Conv, id: Long, me: Account): StubMessage =
        conv.messages.firstOrNull { it.id == id && me.id !in it.hiddenFor } ?: throw HttpError(404, "message_not_found", "消息不存在")

    fun staff(conv: Conv, me: Account) = conv.type == "group" && conv.members[me.id]?.role in setOf("owner", "admin")

    /** Sends [type] to every member, each with their own view made by [data]. */
    fun pushAll(conv: Conv, type: String, data: (Long) -> JsonObject) = conv.members.keys.forEach { server.push(it, type, data(it)) }

    /** The search category of a message, as the app's filters name them. */
    fun category(m: StubMessage): String = when {
        m.type == "image" && (m.metadata?.get("sticker") as? JsonPrimitive)?.booleanOrNull == true -> "sticker"
        m.type == "image" || m.metadata?.get("images") != null -> "image"
        m.type == "text" && Regex("https?://").containsMatchIn(m.content) -> "link"
        else -> m.type
    }

    /** The messages of [convs] that [me] sees and that match the search's query and filters, newest first. */
    fun search(convs: Collection<Conv>, me: Account, q: String, category: String?, senderId: Long?, from: String?, to: String?) =
        convs.flatMap { c -> c.messages.filter { me.id !in it.hiddenFor && it.recalledAt == null && it.type != "system" } }
            .filter { m ->
                (q.isEmpty() || (m.type in setOf("text", "file") && m.content.contains(q, true))) &&
                    (category == null || category == "all" || category(m) == category) && (senderId == null || m.senderId == senderId) &&
                    (from == null || m.createdAt.take(10) >= from.take(10)) && (to == null || m.createdAt.take(10) <= to.take(10))
            }.sortedByDescending { it.id }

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
        unreadMentions(conv, viewer).lastOrNull()?.let { put("mention_pending", it.second) }
        conv.fields.forEach { (k, v) -> put(k, v) }
        conversationViews.forEach { view -> view(server, conv, viewer).forEach { (k, v) -> put(k, v) } }
    }

    /** Messages after [viewer]'s read mark that @ them ("me") or everyone ("all"). */
    fun unreadMentions(conv: Conv, viewer: Account): List<Pair<Long, String>> = conv.messages
        .filter { it.id > (conv.members[viewer.id]?.lastReadId ?: 0) && it.senderId != viewer.id && viewer.id !in it.hiddenFor && it.recalledAt == null }
        .mapNotNull { m ->
            val meta = m.metadata ?: return@mapNotNull null
            val mine = (meta["mentions"] as? JsonArray)?.any { ((it as? JsonObject)?.get("user_id") as? JsonPrimitive)?.longOrNull == viewer.id } == true
            val all = (meta["mention_all"] as? JsonPrimitive)?.booleanOrNull == true
            if (mine) m.id to "me" else if (all) m.id to "all" else null
        }
}

/** Per-viewer fields other areas add to the conversation object (my_nickname, admin_ids, …), set at install. */
val conversationViews = ArrayList<(StubServer, Conv, Account) -> Map<String, JsonElement>>()

val StubServer.conversations: Conversations get() = area { Conversations(this) }

/** Stores the multipart part "file" of an upload as message media and answers its address. */
fun Call.storeMedia(kinds: String): JsonObject {
    val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"').orEmpty()
    var file: Pair<String, ByteArray>? = null
    if (boundary.isNotEmpty()) MultipartReader(request.body.clone(), boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            if ("name=\"file\"" in part.headers["Content-Disposition"].orEmpty()) file = (part.headers["Content-Type"] ?: "") to part.body.readByteArray()
        }
    }
    val (mime, bytes) = file ?: throw HttpError(422, "no_file", "没有收到文件")
    if (!mime.startsWith(kinds)) throw HttpError(415, "unsupported_type", "文件类型不对")
    if (bytes.size > 10 shl 20) throw HttpError(413, "file_too_large", "文件不能超过 10MB")
    val name = "${server.nextId()}.${mime.substringAfter('/').replace("jpeg", "jpg")}"
    server.conversations.media[name] = mime to bytes
    return buildJsonObject { put("url", "/uploads/messages/$name") }
}

fun StubServer.installConversations() {
    handle("GET", "/conversations") {
        val mine = server.conversations.byId.values.filter { me.id in it.members && it.members[me.id]!!.fields["closed"] == null }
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
        val mine = conv.members.getValue(me.id).fields
        val until = (mine["muted_until"] as? JsonPrimitive)?.contentOrNull?.let { java.time.Instant.parse(it) }
        if ((mine["muted"] as? JsonPrimitive)?.booleanOrNull == true && until?.isBefore(java.time.Instant.now()) != true) {
            throw HttpError(403, "muted", "你正在禁言中")
        }
        if ((conv.fields["all_muted"] as? JsonPrimitive)?.booleanOrNull == true && !server.conversations.staff(conv, me)) {
            throw HttpError(403, "all_muted", "全员禁言中，管理员可以发言")
        }
        server.conversations.messageJson(
            server.conversations.post(conv, me, type, content, body["metadata"] as? JsonObject, str("client_nonce")),
            me.id,
        )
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


/** The chat's own calls on messages: context windows, actions, search, typing, uploads and previews. */
fun StubServer.installMessages() {
    fun Call.conv() = server.conversations.of(longParam("id"), me)
    fun Call.msg(c: Conv) = server.conversations.message(c, longParam("mid"), me)
    fun Call.json(m: StubMessage) = server.conversations.messageJson(m, me.id)

    frameHandlers["typing"] = { user, frame ->
        val conv = (frame["conversation_id"] as? JsonPrimitive)?.longOrNull?.let { conversations.byId[it] }
        if (conv != null && user.id in conv.members) conv.members.keys.filter { it != user.id }.forEach {
            push(it, "conversation.typing", buildJsonObject {
                put("conversation_id", conv.id); put("user_id", user.id); put("name", user.nickname ?: user.username)
            })
        }
    }
    handle("GET", "/conversations/{id}/messages/{mid}/context") {
        val conv = conv()
        val target = msg(conv)
        val seen = conv.messages.filter { me.id !in it.hiddenFor }
        val at = seen.indexOf(target)
        val before = query("before")?.toIntOrNull() ?: 25
        val after = query("after")?.toIntOrNull() ?: 25
        JsonArray(seen.subList((at - before).coerceAtLeast(0), (at + after + 1).coerceAtMost(seen.size)).map { json(it) })
    }
    handle("GET", "/conversations/{id}/mentions/unread") {
        val conv = conv()
        buildJsonObject {
            put("items", JsonArray(server.conversations.unreadMentions(conv, me).map { (id, kind) ->
                buildJsonObject { put("message_id", id); put("kind", kind) }
            }))
        }
    }
    fun Call.react(add: Boolean): JsonObject {
        val conv = conv()
        val m = msg(conv)
        val emoji = str("emoji")?.trim().orEmpty()
        if (add && emoji.isEmpty()) throw HttpError(422, "invalid_emoji", "选一个表情")
        // One reaction a user: a new one replaces the old, and DELETE takes the user's back.
        m.reactions.values.forEach { it.remove(me.id) }
        if (add) m.reactions.getOrPut(emoji) { LinkedHashSet() } += me.id
        server.conversations.pushAll(conv, "message.reaction.updated") {
            buildJsonObject { put("conversation_id", conv.id); put("message_id", m.id); put("reactions", server.conversations.reactionsJson(m, it)) }
        }
        return buildJsonObject { put("reactions", server.conversations.reactionsJson(m, me.id)) }
    }
    handle("POST", "/conversations/{id}/messages/{mid}/reactions") { react(true) }
    handle("DELETE", "/conversations/{id}/messages/{mid}/reactions") { react(false) }
    handle("POST", "/conversations/{id}/messages/{mid}/recall") {
        val conv = conv()
        val m = msg(conv)
        if (m.recalledAt != null) throw HttpError(409, "already_recalled", "这条消息已经撤回了")
        if (!server.conversations.staff(conv, me)) {
            if (m.senderId != me.id) throw HttpError(403, "recall_forbidden", "只能撤回自己的消息")
            if (java.time.Instant.parse(m.createdAt).isBefore(java.time.Instant.now().minusSeconds(120))) {
                throw HttpError(409, "recall_expired", "超过 2 分钟的消息不能撤回")
            }
        }
        m.recalledAt = server.now()
        server.conversations.pushAll(conv, "message.recalled") { server.conversations.messageJson(m, it) }
        json(m)
    }
    handle("DELETE", "/conversations/{id}/messages/{mid}") {
        msg(conv()).hiddenFor += me.id
        buildJsonObject { put("ok", true) }
    }
    handle("POST", "/conversations/{id}/messages/{mid}/bookmark") {
        msg(conv()).bookmarkedBy += me.id
        buildJsonObject { put("bookmarked", true) }
    }
    handle("GET", "/conversations/{id}/bookmarks") {
        JsonArray(conv().messages.filter { me.id in it.bookmarkedBy && me.id !in it.hiddenFor }.reversed().map { json(it) })
    }
    handle("POST", "/conversations/{id}/messages/{mid}/feature") {
        val conv = conv()
        val m = msg(conv)
        if (!server.conversations.staff(conv, me)) throw HttpError(403, "forbidden", "只有群主和管理员可以设精华")
        m.featured = !m.featured
        if (m.featured) conv.featured += Triple(server.nextId(), m, me.id to server.now()) else conv.featured.removeAll { it.second === m }
        server.conversations.pushAll(conv, "message.featured.updated") {
            buildJsonObject { put("conversation_id", conv.id); put("message_id", m.id); put("featured", m.featured) }
        }
        buildJsonObject { put("featured", m.featured) }
    }
    handle("GET", "/conversations/{id}/featured-messages") {
        val all = conv().featured.reversed()
        val offset = query("offset")?.toIntOrNull() ?: 0
        val page = all.drop(offset).take(query("limit")?.toIntOrNull() ?: 30)
        MockResponse().setHeader("Content-Type", "application/json").setHeader("X-Total-Count", all.size)
            .setHeader("X-Has-More", offset + page.size < all.size).setBody(JsonArray(page.map { (fid, m, set) ->
                buildJsonObject {
                    put("id", fid)
                    put("message_id", m.id)
                    put("message", json(m))
                    put("message_exists", me.id !in m.hiddenFor)
                    put("recalled", m.recalledAt != null)
                    put("created_at", set.second)
                    server.accounts.byId[set.first]?.let { put("set_by", it.json()) }
                }
            }).toString())
    }
    handle("POST", "/conversations/{id}/messages/{mid}/transcribe") {
        val m = msg(conv())
        if (m.type != "voice") throw HttpError(422, "not_voice", "这条不是语音")
        val ms = ((m.metadata?.get("voice") as? JsonObject)?.get("duration_ms") as? JsonPrimitive)?.longOrNull ?: 0
        if (ms > 60_000) throw HttpError(422, "voice_too_long", "语音太长了")
        val text = server.conversations.speech[m.content] ?: throw HttpError(503, "transcribe_unavailable", "没有听清这段语音")
        m.transcript = text
        buildJsonObject { put("text", text) }
    }
    handle("POST", "/conversations/{id}/messages/{mid}/interactions") {
        val conv = conv()
        val m = msg(conv)
        if (server.accounts.byId[m.senderId]?.fields?.get("is_bot") != JsonPrimitive(true)) throw HttpError(422, "not_bot_message", "这条消息没有按钮")
        val press = JsonObject(body + buildJsonObject {
            put("bot_user_id", m.senderId); put("user_id", me.id); put("conversation_id", conv.id); put("message_id", m.id)
        })
        server.conversations.interactions += press
        buildJsonObject { put("ok", true) }
    }
    handle("POST", "/conversations/{id}/forward-bundle") {
        val target = conv()
        val source = server.conversations.of((body["source_conversation_id"] as? JsonPrimitive)?.longOrNull ?: 0, me)
        val ids = (body["message_ids"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.longOrNull }
        val picked = ids.map { server.conversations.message(source, it, me) }.filter { it.recalledAt == null }
        if (picked.isEmpty()) throw HttpError(422, "no_messages", "先选要转发的消息")
        val meta = buildJsonObject {
            put("source_conversation_id", source.id)
            put("source_conversation_type", source.type)
            put("note", str("note"))
            put("count", picked.size)
            put("snapshots", JsonArray(picked.map { m ->
                buildJsonObject {
                    val sender = server.accounts.byId[m.senderId]
                    put("id", m.id); put("type", m.type); put("content", m.content); put("created_at", m.createdAt)
                    put("sender_name", sender?.let { it.nickname ?: it.username }); put("sender_avatar_url", sender?.avatarUrl)
                }
            }))
        }
        json(server.conversations.post(target, me, "forward_bundle", "[聊天记录]", meta))
    }
    handle("POST", "/conversations/{id}/temporary/close") {
        val conv = conv()
        if (!conv.temporary) throw HttpError(409, "not_temporary", "这不是临时会话")
        conv.members.getValue(me.id).fields["closed"] = JsonPrimitive(true)
        conv.messages.forEach { it.hiddenFor += me.id }
        buildJsonObject { put("ok", true) }
    }
    handle("PATCH", "/conversations/{id}/members/me/settings") {
        val m = conv().members.getValue(me.id)
        (body["pinned"] as? JsonPrimitive)?.booleanOrNull?.let { m.pinned = it }
        (body["do_not_disturb"] as? JsonPrimitive)?.booleanOrNull?.let { m.doNotDisturb = it }
        str("message_setting")?.let { m.messageSetting = it }
        str("remark")?.let { m.remark = it.trim().take(30).ifEmpty { null } }
        str("nickname")?.let {
            if (it.trim().length > 20) throw HttpError(422, "nickname_too_long", "群昵称最多 20 个字")
            m.fields["nickname"] = it.trim().ifEmpty { null }?.let(::JsonPrimitive) ?: JsonNull
        }
        buildJsonObject { put("pinned", m.pinned); put("do_not_disturb", m.doNotDisturb); put("message_setting", m.messageSetting) }
    }
    handle("DELETE", "/conversations/{id}/members/me") {
        val conv = conv()
        if (conv.type != "group") throw HttpError(409, "not_group", "只能退出群聊")
        if (conv.members.getValue(me.id).role == "owner" && conv.members.size > 1) throw HttpError(409, "owner_must_transfer", "群主要先转让群")
        conv.members.remove(me.id)
        server.conversations.post(conv, me, "system", "${me.nickname ?: me.username} 退出了群聊")
        buildJsonObject { put("ok", true) }
    }
    handle("GET", "/conversations/{id}/messages/search") {
        val hits = server.conversations.search(listOf(conv()), me, query("q")?.trim().orEmpty(), query("category"), null, null, null)
        page(hits) { json(it) }
    }
    handle("GET", "/search/messages") {
        val q = query("q")?.trim().orEmpty()
        val scope = query("conversation_id")?.toLongOrNull()?.let { listOf(server.conversations.of(it, me)) }
            ?: server.conversations.byId.values.filter { me.id in it.members }
        val hits = server.conversations.search(scope, me, q, query("category"), query("sender_id")?.toLongOrNull(), query("date_from"), query("date_to"))
        page(hits) { m ->
            buildJsonObject {
                put("message", json(m))
                put("conversation", server.conversations.json(server.conversations.byId.getValue(m.conversationId), me))
                put("category", server.conversations.category(m))
                put("snippet", m.content)
                val at = if (q.isEmpty()) -1 else m.content.indexOf(q, ignoreCase = true)
                if (at >= 0) put("snippet_highlights", JsonArray(listOf(JsonArray(listOf(JsonPrimitive(at), JsonPrimitive(at + q.length))))))
            }
        }
    }
    // The global search's first step: the caller's conversations with hits, the latest hit first.
    handle("GET", "/search/messages/summary") {
        val q = query("q")?.trim().orEmpty()
        if (q.isEmpty()) throw HttpError(422, "query_required", "输入关键词")
        val hits = server.conversations.search(server.conversations.byId.values.filter { me.id in it.members }, me, q, null, null, null, null)
        val byConv = hits.groupBy { it.conversationId }
        buildJsonObject {
            put("items", JsonArray(byConv.entries.take(query("limit")?.toIntOrNull() ?: 50).map { (id, ms) ->
                buildJsonObject {
                    put("conversation", server.conversations.json(server.conversations.byId.getValue(id), me))
                    put("count", ms.size); put("latest_message_id", ms.first().id); put("latest_at", ms.first().createdAt)
                }
            }))
            put("total", hits.size)
        }
    }
    handle("POST", "/uploads/message-image") { me; storeMedia("image/") }
    handle("POST", "/uploads/message-voice") { me; storeMedia("audio/") }
    handle("GET", "/uploads/messages/{name}") {
        val (mime, bytes) = server.conversations.media[param("name")] ?: throw HttpError(404, "not_found", "文件不存在")
        MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(bytes))
    }
    handle("GET", "/link-preview/bilibili") {
        me
        val bvid = Regex("BV[0-9A-Za-z]{10}").find(query("url").orEmpty())?.value
        bvid?.let { server.conversations.videos[it] } ?: throw HttpError(404, "video_not_found", "找不到这个视频")
    }
}

/** One page of [hits] after the `before_id` cursor, as `{items, total, has_more, next_before_id}`. */
private fun Call.page(hits: List<StubMessage>, item: (StubMessage) -> JsonObject): JsonObject {
    val before = query("before_id")?.toLongOrNull() ?: Long.MAX_VALUE
    val limit = query("limit")?.toIntOrNull() ?: 20
    val rest = hits.filter { it.id < before }
    val page = rest.take(limit)
    return buildJsonObject {
        put("items", JsonArray(page.map(item)))
        put("total", hits.size)
        put("has_more", rest.size > page.size)
        put("next_before_id", page.lastOrNull()?.id)
    }
}
