// Stand-in for the KukeChat API host: teamup (the season, cards, their comments and likes) and the
// CCW creation lookup the card editor uses. CCW is outside: only creations a test registers exist.
// There is no moderator here: a saved card is approved at once.
package ink.kuke.chat.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class TeamupCard(val id: Long, val userId: Long, val createdAt: String) {
    var updatedAt = createdAt
    var fields = JsonObject(emptyMap())
    var status = "recruiting"
    var viewCount = 0
    val comments = ArrayList<StubComment>()
    val skills: List<String> get() = (fields["skills"] as? JsonArray).orEmpty()
        .mapNotNull { (it as? JsonObject)?.get("skill")?.jsonPrimitive?.contentOrNull }
}

class Teamup(private val server: StubServer) {
    val cards = LinkedHashMap<Long, TeamupCard>()
    /** The current season (title, description, starts_at, ends_at), set by a test's own call. */
    var event: JsonObject? = null
    /** CCW creations by oid, as a test registers them (the CCW service is outside). */
    val creations = HashMap<String, JsonObject>()

    fun mine(me: Account): TeamupCard? = cards.values.firstOrNull { it.userId == me.id }

    fun of(id: Long): TeamupCard = cards[id] ?: throw HttpError(404, "profile_not_found", "名片不存在或已删除")

    fun heat(c: TeamupCard): Int = c.comments.size * 3 + c.viewCount + if (c.status == "recruiting") 8 else 0

    fun json(c: TeamupCard, viewer: Long): JsonObject = buildJsonObject {
        val intro = (c.fields["intro"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        put("id", c.id)
        put("user_id", c.userId)
        put("author", server.feed.user(c.userId))
        c.fields.forEach { (k, v) -> put(k, v) }
        put("ccw_creations", JsonArray(Regex("ccw\\.site/detail/([0-9a-fA-F]{24})").findAll(intro)
            .mapNotNull { creations[it.groupValues[1].lowercase()] }.distinct().toList()))
        put("status", c.status)
        put("moderation_status", "approved")
        put("view_count", c.viewCount)
        put("created_at", c.createdAt)
        put("updated_at", c.updatedAt)
        put("comment_count", c.comments.size)
        put("is_friend", viewer in server.friendsOf(c.userId))
        put("is_self", viewer == c.userId)
    }

    fun commentJson(c: StubComment, viewer: Long): JsonObject = buildJsonObject {
        put("id", c.id)
        put("profile_id", c.postId)
        put("author_id", c.authorId)
        put("author", server.feed.user(c.authorId))
        put("parent_id", c.parentId)
        c.parentId?.let { pid -> cards[c.postId]?.comments?.firstOrNull { it.id == pid } }
            ?.let { put("parent_author", server.feed.user(it.authorId)) }
        put("content", c.content)
        put("moderation_status", "approved")
        put("created_at", c.createdAt)
        put("like_count", c.likes.size)
        put("liked_by_me", viewer in c.likes)
    }

    /** Tells every user that [card] changed; the square and an open card reload. */
    fun changed(card: TeamupCard, type: String) {
        val data = buildJsonObject { put("profile_id", card.id) }
        server.accounts.byId.keys.forEach { server.push(it, type, data) }
    }

    /** Writes a card's fields from the editor's body, checked as the editor checks them. */
    fun save(me: Account, body: JsonObject): TeamupCard {
        fun text(key: String) = (body[key] as? JsonPrimitive)?.contentOrNull?.trim()
        fun list(key: String) = (body[key] as? JsonArray).orEmpty()
        val headline = text("headline").orEmpty()
        if (headline.isEmpty()) throw HttpError(422, "headline_required", "请填写一句话招募标题")
        if (headline.length > 120) throw HttpError(422, "headline_too_long", "招募标题最多 120 字")
        val skills = list("skills").map { it as? JsonObject ?: throw HttpError(422, "bad_skill", "专长格式不对") }
        if (skills.size > 8) throw HttpError(422, "too_many_skills", "专长最多 8 项")
        if (skills.any { (it["level"] as? JsonPrimitive)?.contentOrNull !in setOf("beginner", "skilled", "expert") }) {
            throw HttpError(422, "bad_level", "熟练度不对")
        }
        if (list("image_urls").size > 9) throw HttpError(422, "too_many_images", "最多 9 张配图")
        if ((text("contact_note")?.length ?: 0) > 200) throw HttpError(422, "contact_too_long", "联系备注最多 200 字")
        val card = mine(me) ?: TeamupCard(server.nextId(), me.id, server.now()).also { cards[it.id] = it }
        card.fields = buildJsonObject {
            put("headline", headline)
            put("intro", text("intro").orEmpty())
            put("skills", JsonArray(skills))
            put("looking_for", JsonArray(list("looking_for")))
            put("image_urls", JsonArray(list("image_urls")))
            put("background_url", text("background_url"))
            put("contact_note", text("contact_note")?.ifEmpty { null })
        }
        text("status")?.takeIf { it == "recruiting" || it == "closed" }?.let { card.status = it }
        card.updatedAt = server.now()
        changed(card, "teamup.profile.updated")
        return card
    }
}

val StubServer.teamup: Teamup get() = area { Teamup(this) }

fun StubServer.installTeamup() {
    handle("GET", "/teamup/event/current") { me; server.teamup.event ?: JsonNull }
    handle("GET", "/teamup/skills") {
        me
        val counts = server.teamup.cards.values.flatMap { it.skills.distinct() }.groupingBy { it }.eachCount()
        JsonArray(counts.entries.sortedByDescending { it.value }.map { (skill, n) ->
            buildJsonObject { put("skill", skill); put("count", n) }
        })
    }
    handle("GET", "/teamup/stats") {
        me
        val all = server.teamup.cards.values
        val since = (server.teamup.event?.get("starts_at") as? JsonPrimitive)?.contentOrNull.orEmpty()
        val season = all.filter { it.updatedAt >= since }
        buildJsonObject {
            put("profile_count", season.size)
            put("recruiting_count", season.count { it.status == "recruiting" })
            put("total_profile_count", all.size)
            put("total_recruiting_count", all.count { it.status == "recruiting" })
        }
    }
    handle("GET", "/teamup/profiles") {
        val skill = query("skill")
        val found = server.teamup.cards.values.filter { skill == null || skill in it.skills }
        val order = if (query("sort") == "latest") compareByDescending<TeamupCard> { it.updatedAt }
        else compareByDescending { server.teamup.heat(it) }
        val sorted = found.sortedWith(order.thenByDescending { it.id })
        val from = query("before_id")?.toLongOrNull()?.let { id -> sorted.indexOfFirst { it.id == id } + 1 } ?: 0
        JsonArray(sorted.drop(from).take(query("limit")?.toIntOrNull() ?: 40).map { server.teamup.json(it, me.id) })
    }
    handle("GET", "/teamup/profiles/me") { server.teamup.mine(me)?.let { server.teamup.json(it, me.id) } ?: JsonNull }
    handle("PUT", "/teamup/profiles/me") { server.teamup.json(server.teamup.save(me, body), me.id) }
    for ((action, status) in listOf("close" to "closed", "reopen" to "recruiting")) {
        handle("POST", "/teamup/profiles/me/$action") {
            val card = server.teamup.mine(me) ?: throw HttpError(404, "profile_not_found", "你还没有名片")
            card.status = status
            card.updatedAt = server.now()
            server.teamup.changed(card, "teamup.profile.updated")
            server.teamup.json(card, me.id)
        }
    }
    handle("DELETE", "/teamup/profiles/me") {
        val card = server.teamup.mine(me) ?: throw HttpError(404, "profile_not_found", "你还没有名片")
        server.teamup.cards.remove(card.id)
        server.teamup.changed(card, "teamup.profile.deleted")
        buildJsonObject { put("ok", true) }
    }
    handle("GET", "/teamup/profiles/{id}") {
        val card = server.teamup.of(longParam("id"))
        if (card.userId != me.id) card.viewCount++
        server.teamup.json(card, me.id)
    }
    handle("GET", "/teamup/profiles/{id}/comments") {
        me
        JsonArray(server.teamup.of(longParam("id")).comments.map { server.teamup.commentJson(it, me.id) })
    }
    handle("POST", "/teamup/profiles/{id}/comments") {
        val card = server.teamup.of(longParam("id"))
        val content = str("content").orEmpty().trim()
        if (content.isEmpty()) throw HttpError(422, "empty_comment", "留言不能为空")
        if (content.length > 500) throw HttpError(422, "comment_too_long", "留言最多 500 字")
        val parent = (body["parent_id"] as? JsonPrimitive)?.longOrNull
        if (parent != null && card.comments.none { it.id == parent }) throw HttpError(404, "comment_not_found", "回复的留言不存在")
        val c = StubComment(server.nextId(), card.id, me.id, parent, content, server.now())
        card.comments += c
        server.teamup.changed(card, "teamup.comment.created")
        server.teamup.commentJson(c, me.id)
    }
    handle("POST", "/teamup/profiles/{id}/comments/{cid}/like") {
        val card = server.teamup.of(longParam("id"))
        val c = card.comments.firstOrNull { it.id == longParam("cid") } ?: throw HttpError(404, "comment_not_found", "留言不存在")
        if (!c.likes.remove(me.id)) c.likes += me.id
        server.teamup.changed(card, "teamup.comment.liked")
        buildJsonObject { put("liked", me.id in c.likes); put("like_count", c.likes.size) }
    }
    handle("DELETE", "/teamup/profiles/{id}/comments/{cid}") {
        val card = server.teamup.of(longParam("id"))
        val c = card.comments.firstOrNull { it.id == longParam("cid") } ?: throw HttpError(404, "comment_not_found", "留言不存在")
        if (c.authorId != me.id && card.userId != me.id) throw HttpError(403, "not_author", "只能删除自己的留言")
        card.comments.remove(c)
        server.teamup.changed(card, "teamup.comment.deleted")
        buildJsonObject { put("ok", true) }
    }
    handle("POST", "/uploads/teamup-image") { me; server.feed.upload(this) }
    handle("GET", "/ccw/creations/{oid}") {
        me
        server.teamup.creations[param("oid").lowercase()] ?: throw HttpError(404, "creation_not_found", "找不到这个 CCW 作品")
    }
}
