// Stand-in for the KukeChat API host: polls in a conversation (create, vote, close, voters).
package ink.kuke.chat.stub

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class StubPoll(val id: Long, val convId: Long, val creatorId: Long, val title: String, val options: List<Pair<Long, String>>) {
    var messageId = 0L
    var multiple = false
    var anonymous = false
    var closesAt: String? = null
    var closedAt: String? = null
    /** Each voter's chosen option ids. */
    val votes = LinkedHashMap<Long, Set<Long>>()
    val closed: Boolean get() = closedAt != null || closesAt?.let { Instant.parse(it).isBefore(Instant.now()) } == true

    /** The counts and flags the app patches into the poll card, as [viewer] sees them. */
    fun state(viewer: Long?): JsonObject = buildJsonObject {
        put("options", JsonArray(options.map { (id, text) ->
            buildJsonObject { put("id", id); put("text", text); put("votes", votes.values.count { id in it }) }
        }))
        put("total_voters", votes.size)
        put("closed", closed)
        put("closed_at", closedAt)
        put("my_option_ids", JsonArray(votes[viewer].orEmpty().map { JsonPrimitive(it) }))
    }

    fun json(viewer: Long?): JsonObject = buildJsonObject {
        put("id", id); put("title", title); put("multiple", multiple); put("anonymous", anonymous); put("closes_at", closesAt)
        state(viewer).forEach { (k, v) -> put(k, v) }
    }
}

class Polls {
    val byId = LinkedHashMap<Long, StubPoll>()
}

val StubServer.polls: Polls get() = area { Polls() }

/** [meta] with its poll, if it holds one, as it stands now for [viewer]. */
fun StubServer.pollView(meta: JsonObject, viewer: Long?): JsonObject {
    val id = ((meta["poll"] as? JsonObject)?.get("id") as? JsonPrimitive)?.longOrNull ?: return meta
    val poll = polls.byId[id] ?: return meta
    return JsonObject(meta + ("poll" to poll.json(viewer)))
}

fun StubServer.installPolls() {
    fun Call.poll(): Pair<Conv, StubPoll> {
        val conv = server.conversations.of(longParam("id"), me)
        val poll = server.polls.byId[longParam("pid")]?.takeIf { it.convId == conv.id } ?: throw HttpError(404, "poll_not_found", "投票不存在")
        return conv to poll
    }
    /** Tells every member of [conv] the poll's new state, then answers the caller's. */
    fun Call.changed(conv: Conv, poll: StubPoll): JsonObject {
        server.conversations.pushAll(conv, "poll.updated") {
            JsonObject(poll.state(it) + buildJsonObject { put("conversation_id", conv.id); put("message_id", poll.messageId); put("poll_id", poll.id) })
        }
        return poll.state(me.id)
    }
    handle("POST", "/conversations/{id}/polls") {
        val conv = server.conversations.of(longParam("id"), me)
        val title = str("title")?.trim().orEmpty()
        val options = (body["options"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim() }
        if (title.isEmpty() || title.length > 80) throw HttpError(422, "invalid_title", "投票标题需要 1–80 个字")
        if (options.size !in 2..10 || options.any { it.isEmpty() } || options.distinct().size != options.size) {
            throw HttpError(422, "invalid_options", "需要 2–10 个不重复的选项")
        }
        val deadline = str("deadline")
        if (deadline != null && runCatching { Instant.parse(deadline) }.getOrNull()?.isAfter(Instant.now()) != true) {
            throw HttpError(422, "invalid_deadline", "截止时间要在以后")
        }
        val poll = StubPoll(server.nextId(), conv.id, me.id, title, options.map { server.nextId() to it })
        poll.multiple = (body["is_multiple"] as? JsonPrimitive)?.booleanOrNull == true
        poll.anonymous = (body["is_anonymous"] as? JsonPrimitive)?.booleanOrNull == true
        poll.closesAt = deadline
        server.polls.byId[poll.id] = poll
        val message = server.conversations.post(conv, me, "poll", title, buildJsonObject { put("poll", poll.json(null)) })
        poll.messageId = message.id
        buildJsonObject { put("message", server.conversations.messageJson(message, me.id)) }
    }
    handle("PUT", "/conversations/{id}/polls/{pid}/vote") {
        val (conv, poll) = poll()
        if (poll.closed) throw HttpError(409, "poll_closed", "投票已经结束了")
        val ids = (body["option_ids"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.longOrNull }.toSet()
        if (ids.isEmpty() || ids.any { id -> poll.options.none { it.first == id } }) throw HttpError(422, "invalid_option", "选一个选项")
        if (!poll.multiple && ids.size > 1) throw HttpError(422, "single_choice", "这个投票只能选一项")
        poll.votes[me.id] = ids
        changed(conv, poll)
    }
    handle("POST", "/conversations/{id}/polls/{pid}/close") {
        val (conv, poll) = poll()
        if (poll.creatorId != me.id && !server.conversations.staff(conv, me)) throw HttpError(403, "forbidden", "只有发起人和管理员可以结束投票")
        if (poll.closedAt == null) poll.closedAt = server.now()
        changed(conv, poll)
    }
    handle("GET", "/conversations/{id}/polls/{pid}/options/{oid}/voters") {
        val (_, poll) = poll()
        if (poll.anonymous) throw HttpError(403, "poll_anonymous", "匿名投票看不到谁投了")
        val oid = longParam("oid")
        val voters = poll.votes.filterValues { oid in it }.keys.mapNotNull { server.accounts.byId[it] }
        val offset = query("offset")?.toIntOrNull() ?: 0
        buildJsonObject {
            put("total", voters.size)
            put("items", JsonArray(voters.drop(offset).take(query("limit")?.toIntOrNull() ?: 100).map { it.json() }))
        }
    }
}
