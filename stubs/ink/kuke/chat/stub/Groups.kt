// Stand-in for the KukeChat API host: groups (settings and profile, my settings in a group, members,
// inviting friends, invite links, emojis, check-in and its boards, clear and dissolve) and group
// announcements (seen, confirm, popups, confirmations, the card in the chat).
package ink.kuke.chat.stub

import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class Announcement(val id: Long, val convId: Long, val authorId: Long, val createdAt: String) {
    var body = JsonObject(emptyMap())
    var editedAt: String? = null
    val seen = HashSet<Long>()
    val confirmed = LinkedHashMap<Long, String>()
    fun flag(key: String) = (body[key] as? JsonPrimitive)?.booleanOrNull == true
}

class Groups(private val server: StubServer) {
    /** Invite token → (group id, who made it). */
    val invites = LinkedHashMap<String, Pair<Long, Long>>()
    val emojis = HashMap<Long, MutableList<JsonObject>>()
    /** (group, user) → the days they checked in. */
    val checkins = HashMap<Pair<Long, Long>, MutableList<LocalDate>>()
    val announcements = LinkedHashMap<Long, Announcement>()

    fun group(id: Long, me: Account): Conv =
        server.conversations.of(id, me).also { if (it.type != "group") throw HttpError(409, "not_group", "这不是群聊") }

    /** The caller's member row, when they are the owner or an admin (or the owner alone). */
    fun manager(conv: Conv, me: Account, ownerOnly: Boolean = false): Member {
        val m = conv.members.getValue(me.id)
        if (m.role != "owner" && (ownerOnly || m.role != "admin")) {
            throw HttpError(403, "forbidden", if (ownerOnly) "只有群主可以这样做" else "只有群主或管理员可以这样做")
        }
        return m
    }

    fun name(conv: Conv, userId: Long): String {
        val a = server.accounts.byId[userId]
        return (conv.members[userId]?.fields?.get("nickname") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: a?.nickname?.takeIf { it.isNotBlank() } ?: a?.username ?: "用户 $userId"
    }

    fun memberJson(conv: Conv, m: Member): JsonObject = buildJsonObject {
        put("user_id", m.userId)
        server.accounts.byId[m.userId]?.let { put("user", it.json()) }
        put("role", m.role)
        put("level", level(checkins[conv.id to m.userId]?.size ?: 0))
        m.fields.forEach { (k, v) -> put(k, v) }
    }

    fun level(days: Int) = 1 + days * EXP / 100

    fun add(conv: Conv, user: Account) {
        if (user.id in conv.members) return
        val limit = server.memberLimit(conv)
        if (limit != null && conv.members.size >= limit) {
            throw HttpError(409, "group_full", "群人数已达到当前档位上限", buildJsonObject {
                put("member_count", conv.members.size); put("limit", limit)
            })
        }
        conv.members[user.id] = Member(user.id)
        server.conversations.post(conv, user, "system", "${name(conv, user.id)} 加入了群聊")
    }

    fun annJson(a: Announcement, viewer: Account): JsonObject = buildJsonObject {
        val conv = server.conversations.byId[a.convId]
        put("id", a.id)
        put("conversation_id", a.convId)
        put("author_id", a.authorId)
        server.accounts.byId[a.authorId]?.let { put("author", it.json()) }
        put("author_display_name", conv?.let { name(it, a.authorId) })
        a.body.forEach { (k, v) -> put(k, v) }
        put("created_at", a.createdAt)
        put("edited_at", a.editedAt)
        put("confirmed_count", a.confirmed.size)
        put("member_count", conv?.members?.size ?: 0)
        put("my_seen", viewer.id in a.seen)
        put("my_confirmed", viewer.id in a.confirmed)
    }

    /** The newest pinned announcement, else the newest, shown in the chat's banner. */
    fun banner(conv: Conv) {
        val list = announcements.values.filter { it.convId == conv.id }
        val top = list.lastOrNull { it.flag("pinned") } ?: list.lastOrNull()
        conv.fields["announcement"] = top?.body?.get("content") ?: JsonNull
    }

    /** Posts the announcement's card into the chat and tells every member. */
    fun announce(conv: Conv, a: Announcement, author: Account, action: String) {
        banner(conv)
        val image = (a.body["images"] as? JsonArray)?.firstOrNull()
        server.conversations.post(conv, author, "system", "群公告", buildJsonObject {
            put("system_event", "group.announcement.card")
            put("announcement_id", a.id)
            put("action", action)
            put("summary", (a.body["content"] as? JsonPrimitive)?.contentOrNull?.take(80))
            put("image_url", ((image as? JsonObject)?.get("url") as? JsonPrimitive)?.contentOrNull)
            put("image_count", (a.body["images"] as? JsonArray)?.size ?: 0)
            put("author_id", author.id)
            put("author_name", name(conv, author.id))
            put("require_confirm", a.flag("require_confirm"))
        })
        conv.members.keys.forEach { uid ->
            server.accounts.byId[uid]?.let { server.push(uid, "group.announcement.$action", annJson(a, it)) }
        }
    }

    companion object {
        const val EXP = 10
        val SETTINGS = setOf(
            "all_muted", "member_plus_content_enabled", "public_discoverable", "allow_member_invite_link",
            "allow_member_registry", "auto_retreat_mode", "join_mode", "auto_approve", "join_question",
            "typing_indicator", "tasks_enabled", "task_creation_permission", "message_rate_limit_per_minute",
            "level_titles_enabled", "file_default_ttl_hours",
        )
        val JOIN_MODES = listOf("open", "approval", "question", "admin", "admin_question")
    }
}

val StubServer.groups: Groups get() = area { Groups(this) }

private fun Call.flag(key: String): Boolean? = (body[key] as? JsonPrimitive)?.booleanOrNull

fun StubServer.installGroups() {
    conversationViews += { server, conv, viewer ->
        mapOf(
            "my_nickname" to (conv.members[viewer.id]?.fields?.get("nickname") ?: JsonNull),
            "admin_ids" to JsonArray(conv.members.values.filter { it.role == "admin" }.map { JsonPrimitive(it.userId) }),
        )
    }

    // ----- settings, profile, my settings -----
    handle("PATCH", "/conversations/{id}/settings") {
        val conv = server.groups.group(longParam("id"), me)
        server.groups.manager(conv, me, ownerOnly = "member_plus_content_enabled" in body)
        body.keys.firstOrNull { it !in Groups.SETTINGS }?.let { throw HttpError(422, "unknown_setting", "没有这项设置：$it") }
        val question = str("join_question") ?: (conv.fields["join_question"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        str("join_mode")?.let {
            if (it !in Groups.JOIN_MODES) throw HttpError(422, "invalid_join_mode", "没有这种入群方式")
            if (it.endsWith("question") && question.isBlank()) throw HttpError(422, "join_question_required", "先设置加群问题")
        }
        if (question.length > 60) throw HttpError(422, "join_question_too_long", "加群问题最多 60 字")
        str("auto_retreat_mode")?.let { if (it !in setOf("on", "text_ban", "all_ban")) throw HttpError(422, "invalid_mode", "没有这种方式") }
        str("file_default_ttl_hours")?.let { if (it.toIntOrNull() !in setOf(24, 168, 720)) throw HttpError(422, "invalid_ttl", "没有这个保留时长") }
        body.forEach { (k, v) -> conv.fields[k] = v }
        server.conversations.json(conv, me)
    }
    handle("PATCH", "/conversations/{id}/profile") {
        val conv = server.groups.group(longParam("id"), me)
        server.groups.manager(conv, me)
        str("title")?.trim()?.let {
            if (it.isEmpty() || it.length > 30) throw HttpError(422, "invalid_title", "群名称需要 1–30 个字")
            conv.title = it
        }
        str("avatar_url")?.let { conv.avatarUrl = it }
        for (k in listOf("description", "category")) str(k)?.let { conv.fields[k] = JsonPrimitive(it.trim()) }
        server.conversations.json(conv, me)
    }
    // ----- members -----
    handle("GET", "/conversations/{id}/members") {
        val conv = server.conversations.of(longParam("id"), me)
        val q = query("search")?.trim().orEmpty()
        val all = conv.members.values.filter { m ->
            q.isEmpty() || server.groups.name(conv, m.userId).contains(q, true) || server.accounts.byId[m.userId]?.username?.contains(q, true) == true
        }.sortedBy { listOf("owner", "admin").indexOf(it.role).let { r -> if (r < 0) 2 else r } }
        val offset = query("offset")?.toIntOrNull() ?: 0
        val page = all.drop(offset).take(query("limit")?.toIntOrNull() ?: 30)
        buildJsonObject {
            put("items", JsonArray(page.map { server.groups.memberJson(conv, it) }))
            put("total", all.size)
            put("has_more", offset + page.size < all.size)
        }
    }
    handle("POST", "/conversations/{id}/members") {
        val conv = server.groups.group(longParam("id"), me)
        server.groups.manager(conv, me)
        val ids = (body["user_ids"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.longOrNull }
        if (ids.isEmpty()) throw HttpError(422, "no_users", "先选要邀请的人")
        val users = ids.map { server.accounts.byId[it] ?: throw HttpError(404, "user_not_found", "用户不存在") }
        users.forEach { server.groups.add(conv, it) }
        buildJsonObject { put("added", users.size) }
    }
    handle("POST", "/conversations/{id}/members/remove") {
        val conv = server.groups.group(longParam("id"), me)
        server.groups.manager(conv, me)
        val uid = (body["uid"] as? JsonPrimitive)?.longOrNull
        val m = conv.members[uid] ?: throw HttpError(404, "member_not_found", "TA 不在这个群里")
        if (m.role != "member") throw HttpError(403, "forbidden", "不能移除群主或管理员")
        conv.members.remove(m.userId)
        buildJsonObject { put("ok", true) }
    }

    // ----- clear, dissolve -----
    handle("POST", "/conversations/{id}/clear") {
        val conv = server.conversations.of(longParam("id"), me)
        conv.messages.forEach { it.hiddenFor += me.id }
        buildJsonObject { put("ok", true) }
    }
    handle("DELETE", "/conversations/{id}") {
        val conv = server.groups.group(longParam("id"), me)
        server.groups.manager(conv, me, ownerOnly = true)
        server.conversations.byId.remove(conv.id)
        buildJsonObject { put("ok", true) }
    }

    // ----- invite links -----
    handle("POST", "/invites/group/{id}") {
        val conv = server.groups.group(longParam("id"), me)
        val open = (conv.fields["allow_member_invite_link"] as? JsonPrimitive)?.booleanOrNull == true
        if (!open) server.groups.manager(conv, me)
        val token = server.groups.invites.entries.firstOrNull { it.value == conv.id to me.id }?.key
            ?: UUID.randomUUID().toString().replace("-", "").take(16).also { server.groups.invites[it] = conv.id to me.id }
        buildJsonObject { put("token", token); put("url", "kukechat://invite/$token") }
    }
    fun Call.invited(): Conv {
        val cid = server.groups.invites[param("token")]?.first
        return server.conversations.byId[cid] ?: throw HttpError(404, "invite_not_found", "邀请链接已失效")
    }
    handle("GET", "/invites/{token}") {
        val conv = invited()
        buildJsonObject {
            put("target_type", "group")
            put("target_id", conv.id)
            put("group", buildJsonObject {
                put("id", conv.id)
                put("title", conv.title)
                put("avatar_url", conv.avatarUrl)
                put("member_count", conv.members.size)
                put("description", conv.fields["description"] ?: JsonNull)
            })
            put("already_joined", me.id in conv.members)
        }
    }
    handle("POST", "/invites/{token}/accept") {
        val conv = invited()
        server.groups.add(conv, me)
        buildJsonObject { put("status", "joined"); put("conversation_id", conv.id) }
    }

    // ----- emojis -----
    fun Call.emojiList(conv: Conv) = server.groups.emojis.getOrPut(conv.id) { ArrayList() }
    fun Call.emojisChanged(conv: Conv): JsonArray {
        conv.members.keys.forEach { server.push(it, "conversation.emojis.updated", buildJsonObject { put("conversation_id", conv.id) }) }
        return JsonArray(emojiList(conv))
    }
    fun Call.emojiName(): String {
        val name = str("name").orEmpty()
        if (name.isEmpty() || name.length > 12) throw HttpError(422, "invalid_name", "表情名需要 1–12 个字")
        return name
    }
    handle("GET", "/conversations/{id}/emojis") { JsonArray(emojiList(server.groups.group(longParam("id"), me))) }
    handle("POST", "/conversations/{id}/emojis") {
        val conv = server.groups.group(longParam("id"), me)
        server.groups.manager(conv, me)
        val list = emojiList(conv)
        if (list.size >= 60) throw HttpError(409, "emoji_limit", "群表情最多 60 个")
        val url = str("image_url")?.takeIf { it.isNotBlank() } ?: throw HttpError(422, "image_required", "先选一张图")
        val emoji = buildJsonObject { put("id", server.nextId()); put("name", emojiName()); put("url", url) }
        list += emoji
        emojisChanged(conv)
        emoji
    }
    handle("PATCH", "/conversations/{id}/emojis/{eid}") {
        val conv = server.groups.group(longParam("id"), me)
        server.groups.manager(conv, me)
        val list = emojiList(conv)
        val at = list.indexOfFirst { it["id"].toString() == param("eid") }.takeIf { it >= 0 } ?: throw HttpError(404, "emoji_not_found", "表情不存在")
        list[at] = JsonObject(list[at] + ("name" to JsonPrimitive(emojiName())))
        emojisChanged(conv)
        list[at]
    }
    handle("DELETE", "/conversations/{id}/emojis/{eid}") {
        val conv = server.groups.group(longParam("id"), me)
        server.groups.manager(conv, me)
        if (!emojiList(conv).removeAll { it["id"].toString() == param("eid") }) throw HttpError(404, "emoji_not_found", "表情不存在")
        emojisChanged(conv)
        buildJsonObject { put("ok", true) }
    }
    handle("PUT", "/conversations/{id}/emojis/order") {
        val conv = server.groups.group(longParam("id"), me)
        server.groups.manager(conv, me)
        val order = (body["emoji_ids"] as? JsonArray).orEmpty().map { it.toString() }
        emojiList(conv).sortBy { order.indexOf(it["id"].toString()).let { i -> if (i < 0) Int.MAX_VALUE else i } }
        emojisChanged(conv)
    }

    // ----- check-in -----
    fun Call.checkinJson(conv: Conv, uid: Long): JsonObject {
        val days = server.groups.checkins[conv.id to uid].orEmpty()
        var streak = 0
        while (LocalDate.now().minusDays(streak.toLong()) in days) streak++
        val level = server.groups.level(days.size)
        return buildJsonObject {
            put("checked_in_today", LocalDate.now() in days)
            put("total_checkins", days.size)
            put("current_streak", streak)
            put("best_streak", streak)
            put("level", level)
            put("level_exp", days.size * Groups.EXP)
            put("next_level_exp", level * 100)
        }
    }
    handle("GET", "/conversations/{id}/checkin/me") { checkinJson(server.groups.group(longParam("id"), me), me.id) }
    handle("POST", "/conversations/{id}/checkin") {
        val conv = server.groups.group(longParam("id"), me)
        val days = server.groups.checkins.getOrPut(conv.id to me.id) { ArrayList() }
        if (LocalDate.now() in days) throw HttpError(409, "already_checked_in", "今天已经签到过了")
        val note = str("message")?.trim()?.take(80)
        days += LocalDate.now()
        val streak = (checkinJson(conv, me.id)["current_streak"] as JsonPrimitive).intOrNull
        server.conversations.post(conv, me, "system", "${server.groups.name(conv, me.id)} 签到了" + (note?.let { "：$it" } ?: ""))
        buildJsonObject { put("streak_days", streak); put("exp_awarded", Groups.EXP) }
    }
    handle("GET", "/conversations/{id}/checkin/leaderboard") {
        val conv = server.groups.group(longParam("id"), me)
        val type = query("type") ?: "level"
        val rows = conv.members.keys.map { uid ->
            val stats = checkinJson(conv, uid)
            val said = conv.messages.count { it.senderId == uid && it.type != "system" }
            Triple(uid, stats, said)
        }.filter { (_, stats, said) -> said > 0 || (stats["total_checkins"] as JsonPrimitive).intOrNull!! > 0 }
            .sortedByDescending { (_, stats, said) ->
                when (type) {
                    "activity" -> said
                    "checkin" -> (stats["current_streak"] as JsonPrimitive).intOrNull!!
                    else -> (stats["level_exp"] as JsonPrimitive).intOrNull!!
                }
            }
        JsonArray(rows.mapIndexed { i, (uid, stats, said) ->
            buildJsonObject {
                put("rank", i + 1)
                put("user_id", uid)
                server.accounts.byId[uid]?.let { put("user", it.json()) }
                put("nickname", server.groups.name(conv, uid))
                stats.forEach { (k, v) -> put(k, v) }
                put("activity", said)
                put("message_count", said)
            }
        })
    }

    // ----- announcements -----
    fun Call.draft(): JsonObject {
        val content = str("content")?.trim().orEmpty()
        if (content.isEmpty() || content.length > 600) throw HttpError(422, "invalid_content", "公告需要 1–600 个字")
        val images = (body["images"] as? JsonArray).orEmpty()
        if (images.size > 9) throw HttpError(422, "too_many_images", "公告最多 9 张图")
        return buildJsonObject {
            put("content", content)
            put("images", JsonArray(images.map { buildJsonObject { put("url", it) } }))
            for (k in listOf("pinned", "popup", "require_confirm", "send_to_new_members", "guide_nickname")) put(k, flag(k) == true)
        }
    }
    fun Call.announcement(conv: Conv): Announcement =
        server.groups.announcements[longParam("aid")]?.takeIf { it.convId == conv.id }
            ?: throw HttpError(404, "announcement_not_found", "公告不存在或已删除")
    fun Call.annList(conv: Conv) = server.groups.announcements.values.filter { it.convId == conv.id }
    handle("GET", "/conversations/{id}/announcements") {
        val conv = server.groups.group(longParam("id"), me)
        JsonArray(annList(conv).sortedWith(compareByDescending<Announcement> { it.flag("pinned") }.thenByDescending { it.id })
            .map { server.groups.annJson(it, me) })
    }
    handle("GET", "/conversations/{id}/announcements/popups") {
        val conv = server.groups.group(longParam("id"), me)
        JsonArray(annList(conv).filter { it.flag("popup") && me.id !in it.seen && me.id !in it.confirmed }
            .map { server.groups.annJson(it, me) })
    }
    handle("GET", "/conversations/{id}/announcements/{aid}") {
        server.groups.annJson(announcement(server.groups.group(longParam("id"), me)), me)
    }
    handle("POST", "/conversations/{id}/announcements") {
        val conv = server.groups.group(longParam("id"), me)
        server.groups.manager(conv, me)
        val a = Announcement(server.nextId(), conv.id, me.id, server.now())
        a.body = draft()
        a.seen += me.id
        server.groups.announcements[a.id] = a
        server.groups.announce(conv, a, me, "created")
        server.groups.annJson(a, me)
    }
    handle("PATCH", "/conversations/{id}/announcements/{aid}") {
        val conv = server.groups.group(longParam("id"), me)
        server.groups.manager(conv, me)
        val a = announcement(conv)
        a.body = draft()
        a.editedAt = server.now()
        server.groups.announce(conv, a, me, "updated")
        server.groups.annJson(a, me)
    }
    handle("DELETE", "/conversations/{id}/announcements/{aid}") {
        val conv = server.groups.group(longParam("id"), me)
        server.groups.manager(conv, me)
        val a = announcement(conv)
        server.groups.announcements.remove(a.id)
        server.groups.banner(conv)
        val event = buildJsonObject { put("conversation_id", conv.id); put("announcement_id", a.id) }
        conv.members.keys.forEach { server.push(it, "group.announcement.deleted", event) }
        buildJsonObject { put("ok", true) }
    }
    handle("POST", "/conversations/{id}/announcements/{aid}/seen") {
        announcement(server.groups.group(longParam("id"), me)).seen += me.id
        buildJsonObject { put("ok", true) }
    }
    handle("POST", "/conversations/{id}/announcements/{aid}/confirm") {
        val conv = server.groups.group(longParam("id"), me)
        val a = announcement(conv)
        if (!a.flag("require_confirm")) throw HttpError(409, "confirm_not_required", "这条公告不需要确认")
        a.seen += me.id
        a.confirmed.getOrPut(me.id) { server.now() }
        val event = buildJsonObject {
            put("conversation_id", conv.id); put("announcement_id", a.id)
            put("confirmed_count", a.confirmed.size); put("member_count", conv.members.size)
        }
        conv.members.keys.forEach { server.push(it, "group.announcement.confirmations", event) }
        server.groups.annJson(a, me)
    }
    handle("GET", "/conversations/{id}/announcements/{aid}/confirmations") {
        val conv = server.groups.group(longParam("id"), me)
        server.groups.manager(conv, me)
        val a = announcement(conv)
        val confirmed = query("status") != "unconfirmed"
        val rows = conv.members.values.filter { (it.userId in a.confirmed) == confirmed }
        val offset = query("offset")?.toIntOrNull() ?: 0
        val limit = query("limit")?.toIntOrNull() ?: 50
        buildJsonObject {
            put("announcement_id", a.id)
            put("status", if (confirmed) "confirmed" else "unconfirmed")
            put("member_count", conv.members.size)
            put("confirmed_count", a.confirmed.size)
            put("unconfirmed_count", conv.members.size - conv.members.keys.count { it in a.confirmed })
            put("items", JsonArray(rows.drop(offset).take(limit).map { m ->
                buildJsonObject {
                    server.accounts.byId[m.userId]?.let { put("user", it.json()) }
                    put("nickname", m.fields["nickname"] ?: JsonNull)
                    put("role", m.role)
                    put("confirmed_at", a.confirmed[m.userId])
                }
            }))
            put("limit", limit)
            put("offset", offset)
            put("has_more", offset + limit < rows.size)
        }
    }
}
