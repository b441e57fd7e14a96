// Stand-in for the KukeChat API host: bots (/bots/...): the square, my bots, create with a one-time
// key, edit, key rotation, delete, reviews with replies and likes, installs into groups and the
// owner's dashboard. No bot program runs here: the stand-in plays each active bot plainly from what
// its owner configured, answering a message that starts with one of its commands with the text the
// owner wrote for that command.
package ink.kuke.chat.stub

import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class StubBot(val id: Long, val account: Account, val ownerId: Long, val createdAt: String) {
    var name = ""
    var description = ""
    var functions = ""
    var commands = ""
    var isPublic = true
    var status = "active"
    var updatedAt = createdAt
    /** The bot's key; only its create and rotate answers show it. */
    var key = ""
    val disabled: Boolean get() = status == "disabled"
}

class BotReviewRow(val id: Long, val botId: Long, val userId: Long, var rating: Int, var content: String?, var createdAt: String) {
    val likes = LinkedHashSet<Long>()
    val replies = ArrayList<BotReplyRow>()
}

class BotReplyRow(val id: Long, val userId: Long, val parentId: Long?, val content: String, val createdAt: String) {
    val likes = LinkedHashSet<Long>()
}

class BotInstall(val botId: Long, val conversationId: Long, var receiveMessages: Boolean, var receiveMemberEvents: Boolean) {
    var enabled = true
}

class Bots(private val server: StubServer) {
    val byId = LinkedHashMap<Long, StubBot>()
    val reviews = ArrayList<BotReviewRow>()
    val installs = ArrayList<BotInstall>()
    /** Messages each bot sent (true) or received (false), by conversation and day. */
    val traffic = ArrayList<Triple<Pair<Long, Long>, LocalDate, Boolean>>()

    private val zone = ZoneId.systemDefault()

    fun newKey() = "kbot_" + UUID.randomUUID().toString().replace("-", "")

    fun byAccount(userId: Long): StubBot? = byId.values.firstOrNull { it.account.id == userId }

    /** The bot [me] may see: a private bot only shows to its owner. */
    fun of(id: Long, me: Account): StubBot {
        val bot = byId[id] ?: throw HttpError(404, "bot_not_found", "机器人不存在或已删除")
        if (!bot.isPublic && bot.ownerId != me.id) throw HttpError(403, "bot_private", "这个机器人没有公开")
        return bot
    }

    fun owned(id: Long, me: Account): StubBot =
        of(id, me).also { if (it.ownerId != me.id) throw HttpError(403, "not_bot_owner", "只有创建者可以管理这个机器人") }

    fun install(bot: StubBot, conv: Long): BotInstall? = installs.firstOrNull { it.botId == bot.id && it.conversationId == conv }

    private fun reviewsOf(bot: StubBot) = reviews.filter { it.botId == bot.id }

    private fun average(bot: StubBot): Double? = reviewsOf(bot).takeIf { it.isNotEmpty() }?.map { it.rating }?.average()

    fun json(bot: StubBot, viewer: Long?): JsonObject = buildJsonObject {
        put("id", bot.id)
        put("user_id", bot.account.id)
        put("owner_id", bot.ownerId)
        put("name", bot.name)
        put("avatar_url", bot.account.avatarUrl)
        put("description", bot.description)
        put("functions", bot.functions)
        put("commands", bot.commands)
        put("is_public", bot.isPublic)
        put("status", bot.status)
        put("created_at", bot.createdAt)
        put("updated_at", bot.updatedAt)
        put("user", bot.account.json())
        put("owner", server.accounts.byId[bot.ownerId]?.json() ?: JsonNull)
        // The stand-in plays every active bot, so an active bot is online.
        put("online", !bot.disabled)
        put("rating_average", average(bot))
        put("review_count", reviewsOf(bot).size)
        put("install_count", installs.count { it.botId == bot.id })
        put("my_review", reviewsOf(bot).firstOrNull { it.userId == viewer }?.let { reviewJson(it, viewer) } ?: JsonNull)
    }

    fun reviewJson(r: BotReviewRow, viewer: Long?): JsonObject = buildJsonObject {
        put("id", r.id)
        put("bot_id", r.botId)
        put("user_id", r.userId)
        put("rating", r.rating)
        put("content", r.content)
        put("created_at", r.createdAt)
        put("user", user(r.userId))
        put("like_count", r.likes.size)
        put("liked_by_me", viewer in r.likes)
        put("replies", JsonArray(r.replies.map { p ->
            buildJsonObject {
                put("id", p.id)
                put("review_id", r.id)
                put("user_id", p.userId)
                put("parent_id", p.parentId)
                put("parent_author", p.parentId?.let { id -> r.replies.firstOrNull { it.id == id } }?.let { user(it.userId) } ?: JsonNull)
                put("content", p.content)
                put("created_at", p.createdAt)
                put("user", user(p.userId))
                put("like_count", p.likes.size)
                put("liked_by_me", viewer in p.likes)
            }
        }))
    }

    fun installJson(i: BotInstall, viewer: Long?): JsonObject = buildJsonObject {
        put("bot_id", i.botId)
        put("conversation_id", i.conversationId)
        put("enabled", i.enabled)
        put("receive_messages", i.receiveMessages)
        put("receive_member_events", i.receiveMemberEvents)
        byId[i.botId]?.let { put("bot", json(it, viewer)) }
    }

    private fun user(id: Long): JsonElement = server.accounts.byId[id]?.json() ?: JsonNull

    private fun count(bot: StubBot, conv: Long? = null, day: LocalDate? = null, sent: Boolean) = traffic.count { (key, d, s) ->
        key.first == bot.id && (conv == null || key.second == conv) && (day == null || d == day) && s == sent
    }

    fun dashboard(bot: StubBot, viewer: Long): JsonObject = buildJsonObject {
        val today = LocalDate.now(zone)
        val mine = installs.filter { it.botId == bot.id }
        val groups = mine.mapNotNull { server.conversations.byId[it.conversationId]?.let { c -> it to c } }
        val rows = reviewsOf(bot)
        put("bot", json(bot, viewer))
        put("metrics", buildJsonObject {
            put("total_sent_messages", count(bot, sent = true))
            put("total_received_messages", count(bot, sent = false))
            put("today_sent_messages", count(bot, day = today, sent = true))
            put("today_received_messages", count(bot, day = today, sent = false))
            put("active_installs", mine.count { it.enabled })
            put("disabled_installs", mine.count { !it.enabled })
            put("installed_groups", mine.size)
            put("total_members_reached", groups.sumOf { (_, c) -> c.members.keys.count { it != bot.account.id } })
            put("review_count", rows.size)
            put("rating_average", average(bot))
            put("reaction_count", server.conversations.byId.values.sumOf { c ->
                c.messages.filter { it.senderId == bot.account.id }.sumOf { m -> m.reactions.values.sumOf { it.size } }
            })
        })
        put("trend", JsonArray((6 downTo 0).map { today.minusDays(it.toLong()) }.map { d ->
            buildJsonObject {
                put("date", d.toString())
                put("sent", count(bot, day = d, sent = true))
                put("received", count(bot, day = d, sent = false))
            }
        }))
        put("rating_distribution", JsonArray((5 downTo 1).map { star ->
            buildJsonObject { put("rating", star); put("count", rows.count { it.rating == star }) }
        }))
        put("installations", JsonArray(groups.map { (i, c) ->
            buildJsonObject {
                put("conversation_id", c.id)
                put("title", c.title)
                put("enabled", i.enabled)
                put("sent_messages", count(bot, c.id, sent = true))
                put("received_messages", count(bot, c.id, sent = false))
                put("member_count", c.members.size)
            }
        }))
    }

    /** A message reached the bots among [conv]'s members: each that hears it answers its command. */
    fun hear(conv: Conv, message: StubMessage) {
        if (byAccount(message.senderId) != null) return
        conv.members.keys.mapNotNull(::byAccount).forEach { bot ->
            if (bot.disabled) return@forEach
            if (conv.type != "direct") {
                val install = install(bot, conv.id) ?: return@forEach
                if (!install.enabled || !install.receiveMessages) return@forEach
            }
            traffic += Triple(bot.id to conv.id, LocalDate.now(zone), false)
            val answer = answer(bot, message.content) ?: return@forEach
            server.conversations.post(conv, bot.account, "text", answer)
            traffic += Triple(bot.id to conv.id, LocalDate.now(zone), true)
        }
    }

    /**
     * The text the owner wrote for the command [text] starts with: its line in the bot's commands
     * after the command and its `<required>`/`[optional]` parameters, with the lines that follow it.
     */
    fun answer(bot: StubBot, text: String): String? {
        val word = text.trim().takeIf { it.startsWith("/") }?.split(Regex("\\s+"))?.first() ?: return null
        val lines = bot.commands.lines().map { it.trim() }
        val at = lines.indexOfFirst { it.split(Regex("\\s+")).first() == word }
        if (at < 0) return null
        val own = lines[at].removePrefix(word).replace(Regex("^(\\s*(<[^<>\\[\\]]+>|\\[[^<>\\[\\]]+]))*"), "").trim()
        val more = lines.drop(at + 1).takeWhile { it.isNotEmpty() && !it.startsWith("/") }
        return (listOf(own) + more).filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { null }
    }

    fun remove(bot: StubBot, conv: Long) {
        installs.removeAll { it.botId == bot.id && it.conversationId == conv }
        server.conversations.byId[conv]?.members?.remove(bot.account.id)
    }
}

val StubServer.bots: Bots get() = area { Bots(this) }

private fun Call.flag(key: String): Boolean? = (body[key] as? JsonPrimitive)?.booleanOrNull

private fun Call.text(key: String, max: Int): String? =
    str(key)?.trim()?.also { if (it.length > max) throw HttpError(422, "too_long", "内容太长了") }

/** Applies the editor's fields to [bot] (name, avatar, texts, visibility, status). */
private fun Call.edit(bot: StubBot) {
    text("name", 40)?.let {
        if (it.isEmpty()) throw HttpError(422, "invalid_name", "给机器人起个名字")
        bot.name = it
        bot.account.nickname = it
    }
    if ("avatar_url" in body) bot.account.avatarUrl = str("avatar_url")?.takeIf { it.isNotBlank() }
    text("description", 500)?.let { bot.description = it }
    text("functions", 1000)?.let { bot.functions = it }
    text("commands", 3000)?.let { bot.commands = it }
    flag("is_public")?.let { bot.isPublic = it }
    str("status")?.let {
        if (it !in setOf("active", "disabled")) throw HttpError(422, "invalid_status", "状态不对")
        bot.status = it
    }
    bot.updatedAt = server.now()
}

fun StubServer.installBots() {
    afterPost += { conv, message -> bots.hear(conv, message) }
    // Literal paths first: /bots/{id} would take them otherwise.
    handle("GET", "/bots/square") {
        val q = query("q")?.trim()?.lowercase().orEmpty()
        val public = server.bots.byId.values.filter { it.isPublic }
        val found = public.filter { q.isEmpty() || q in it.name.lowercase() || q in it.description.lowercase() }
            .sortedWith(compareByDescending<StubBot> { b -> server.bots.installs.count { it.botId == b.id } }.thenByDescending { it.id })
        val offset = query("offset")?.toIntOrNull() ?: 0
        val limit = query("limit")?.toIntOrNull() ?: 30
        val page = found.drop(offset).take(limit)
        buildJsonObject {
            put("items", JsonArray(page.map { server.bots.json(it, me.id) }))
            put("total", found.size)
            put("limit", limit)
            put("offset", offset)
            put("has_more", offset + page.size < found.size)
            put("stats", buildJsonObject {
                val ids = public.map { it.id }.toSet()
                val installs = server.bots.installs.filter { it.botId in ids }
                put("total_bots", public.size)
                put("online_bots", public.count { !it.disabled })
                put("installed_groups", installs.map { it.conversationId }.distinct().size)
                put("total_installs", installs.size)
                put("total_reviews", server.bots.reviews.count { it.botId in ids })
            })
        }
    }
    handle("GET", "/bots/mine") {
        JsonArray(server.bots.byId.values.filter { it.ownerId == me.id }.reversed().map { server.bots.json(it, me.id) })
    }
    handle("GET", "/bots/by-user/{id}") {
        val bot = server.bots.byAccount(longParam("id")) ?: throw HttpError(404, "bot_not_found", "机器人不存在或已删除")
        server.bots.json(server.bots.of(bot.id, me), me.id)
    }
    handle("GET", "/bots/conversations/{id}/bots") {
        val conv = server.conversations.of(longParam("id"), me)
        JsonArray(server.bots.installs.filter { it.conversationId == conv.id }.map { server.bots.installJson(it, me.id) })
    }
    handle("POST", "/bots") {
        val owner = me
        if (str("name").isNullOrBlank()) throw HttpError(422, "invalid_name", "给机器人起个名字")
        val account = server.accounts.register("bot_" + server.nextId(), UUID.randomUUID().toString())
        account.fields["is_bot"] = JsonPrimitive(true)
        val bot = StubBot(server.nextId(), account, owner.id, server.now())
        edit(bot)
        bot.key = server.bots.newKey()
        server.bots.byId[bot.id] = bot
        buildJsonObject {
            put("bot", server.bots.json(bot, owner.id))
            put("key", bot.key)
        }
    }
    handle("GET", "/bots/{id}") { server.bots.json(server.bots.of(longParam("id"), me), me.id) }
    handle("PATCH", "/bots/{id}") {
        val bot = server.bots.owned(longParam("id"), me)
        edit(bot)
        server.bots.json(bot, me.id)
    }
    handle("DELETE", "/bots/{id}") {
        val bot = server.bots.owned(longParam("id"), me)
        server.bots.installs.filter { it.botId == bot.id }.forEach { server.bots.remove(bot, it.conversationId) }
        server.bots.reviews.removeAll { it.botId == bot.id }
        server.bots.byId.remove(bot.id)
        buildJsonObject { put("ok", true) }
    }
    handle("POST", "/bots/{id}/rotate-key") {
        val bot = server.bots.owned(longParam("id"), me)
        bot.key = server.bots.newKey()
        buildJsonObject { put("key", bot.key) }
    }
    handle("GET", "/bots/{id}/dashboard") {
        server.bots.dashboard(server.bots.owned(longParam("id"), me), me.id)
    }
    handle("POST", "/bots/{id}/install") {
        val bot = server.bots.of(longParam("id"), me)
        val conv = server.conversations.of((body["conversation_id"] as? JsonPrimitive)?.longOrNull ?: 0, me)
        val role = conv.members[me.id]?.role
        if (conv.type != "group" || (role != "owner" && role != "admin")) {
            throw HttpError(403, "not_group_admin", "只有群主和管理员可以把机器人加进群")
        }
        if (bot.disabled) throw HttpError(409, "bot_disabled", "这个机器人已停用")
        if (server.bots.install(bot, conv.id) != null) throw HttpError(409, "bot_already_installed", "机器人已经在这个群里了")
        val install = BotInstall(bot.id, conv.id, flag("receive_messages") ?: true, flag("receive_member_events") ?: true)
        server.bots.installs += install
        conv.members[bot.account.id] = Member(bot.account.id)
        server.bots.installJson(install, me.id)
    }
    handle("PATCH", "/bots/{id}/installations/{cid}") {
        val (bot, install) = installation(this)
        flag("enabled")?.let { install.enabled = it }
        flag("receive_messages")?.let { install.receiveMessages = it }
        flag("receive_member_events")?.let { install.receiveMemberEvents = it }
        server.bots.installJson(install, me.id).also { bot.updatedAt = server.now() }
    }
    handle("DELETE", "/bots/{id}/installations/{cid}") {
        val (bot, install) = installation(this)
        server.bots.remove(bot, install.conversationId)
        buildJsonObject { put("ok", true) }
    }
    handle("GET", "/bots/{id}/reviews") {
        val bot = server.bots.of(longParam("id"), me)
        JsonArray(server.bots.reviews.filter { it.botId == bot.id }.reversed().map { server.bots.reviewJson(it, me.id) })
    }
    handle("PUT", "/bots/{id}/reviews/me") {
        val bot = server.bots.of(longParam("id"), me)
        if (bot.ownerId == me.id) throw HttpError(403, "own_bot", "不能评价自己的机器人")
        val rating = (body["rating"] as? JsonPrimitive)?.intOrNull?.takeIf { it in 1..5 }
            ?: throw HttpError(422, "invalid_rating", "评分需要 1–5 星")
        val content = text("content", 500)?.ifEmpty { null }
        val row = server.bots.reviews.firstOrNull { it.botId == bot.id && it.userId == me.id }
            ?.also { it.rating = rating; it.content = content; it.createdAt = server.now() }
            ?: BotReviewRow(server.nextId(), bot.id, me.id, rating, content, server.now()).also { server.bots.reviews += it }
        server.bots.reviewJson(row, me.id)
    }
    handle("POST", "/bots/{id}/reviews/{rid}/replies") {
        val review = review(this)
        val content = text("content", 500)?.takeIf { it.isNotEmpty() } ?: throw HttpError(422, "empty_reply", "回复不能为空")
        val parent = (body["parent_id"] as? JsonPrimitive)?.longOrNull
        if (parent != null && review.replies.none { it.id == parent }) throw HttpError(404, "reply_not_found", "回复不存在")
        review.replies += BotReplyRow(server.nextId(), me.id, parent, content, server.now())
        server.bots.reviewJson(review, me.id)
    }
    handle("POST", "/bots/{id}/reviews/{rid}/like") {
        val review = review(this)
        if (!review.likes.add(me.id)) review.likes.remove(me.id)
        server.bots.reviewJson(review, me.id)
    }
    handle("POST", "/bots/{id}/reviews/{rid}/replies/{pid}/like") {
        val review = review(this)
        val reply = review.replies.firstOrNull { it.id == longParam("pid") } ?: throw HttpError(404, "reply_not_found", "回复不存在")
        if (!reply.likes.add(me.id)) reply.likes.remove(me.id)
        server.bots.reviewJson(review, me.id)
    }
}

private fun review(call: Call): BotReviewRow {
    val bot = call.server.bots.of(call.longParam("id"), call.me)
    return call.server.bots.reviews.firstOrNull { it.id == call.longParam("rid") && it.botId == bot.id }
        ?: throw HttpError(404, "review_not_found", "评价不存在")
}

/** A bot's install in a group, managed by the group's owner or admins or by the bot's owner. */
private fun installation(call: Call): Pair<StubBot, BotInstall> {
    val bots = call.server.bots
    val bot = bots.byId[call.longParam("id")] ?: throw HttpError(404, "bot_not_found", "机器人不存在或已删除")
    val conv = call.server.conversations.of(call.longParam("cid"), call.me)
    val install = bots.install(bot, conv.id) ?: throw HttpError(404, "installation_not_found", "这个群里没有这个机器人")
    val role = conv.members[call.me.id]?.role
    if (role != "owner" && role != "admin" && bot.ownerId != call.me.id) {
        throw HttpError(403, "not_group_admin", "只有群主和管理员可以管理群里的机器人")
    }
    return bot to install
}
