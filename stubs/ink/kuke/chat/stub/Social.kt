// Stand-in for the KukeChat API host: people (friends and friend requests, notifications, user
// search, profiles and likes, temporary-chat blocks, online users, group search and joining, the
// member card's actions, reports, intimacy, spark streaks and birthdays).
package ink.kuke.chat.stub

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.TreeMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class FriendReq(val id: Long, val from: Long, val to: Long, val message: String?, val createdAt: String) {
    var status = "pending"
}

class JoinReq(val id: Long, val convId: Long, val userId: Long, val message: String?, val answer: String?) {
    var status = "pending"
}

/** One row of a user's notification centre. */
class Notif(val id: String, val userId: Long, val category: String, val type: String, val title: String, val time: String) {
    var body: String? = null
    var unread = true
    var pending = false
    var actorId: Long? = null
    var conversationId: Long? = null
    var postId: Long? = null
    var friendRequestId: Long? = null
    var joinRequestId: Long? = null
}

/** What two friends did on one day (Asia/Shanghai): messages each sent and the points it gave. */
class BondDay {
    val said = HashMap<Long, Int>()
    var chat = 0
    var gift = 0
    var streak = 0
    val gained get() = chat + gift + streak
}

/** A friendship: since when, and the intimacy, badges and spark that grow from it. */
class Bond(val id: Long, val a: Long, val b: Long, val since: Instant) {
    val days = TreeMap<LocalDate, BondDay>()
    /** Missed days that a relight filled in. */
    val restored = HashSet<LocalDate>()
    var relitAt: Instant? = null
    /** "series.level" → when it was unlocked, and who has not looked at it yet. */
    val badges = LinkedHashMap<String, Instant>()
    val unseen = HashMap<Long, MutableSet<String>>()
    /** Per user: which badge hangs by the friend's name ("auto", "none" or a series key). */
    val display = HashMap<Long, String>()
    var gifts = 0

    fun other(id: Long) = if (id == a) b else a
    fun day(d: LocalDate) = days.getOrPut(d) { BondDay() }
    fun lit(d: LocalDate) = days[d]?.said?.let { (it[a] ?: 0) > 0 && (it[b] ?: 0) > 0 } == true
    val intimacy get() = days.values.sumOf { it.gained }
    val messages get() = days.values.sumOf { it.said.values.sum() }
}

class Social(private val server: StubServer) {
    val requests = LinkedHashMap<Long, FriendReq>()
    val bonds = LinkedHashMap<Pair<Long, Long>, Bond>()
    val notes = ArrayList<Notif>()
    val joinRequests = LinkedHashMap<Long, JoinReq>()
    /** Temporary-chat blocks: id → (blocker, blocked, created_at). */
    val blocks = LinkedHashMap<Long, Triple<Long, Long, String>>()
    /** Profile likes: (liker, liked, day). */
    val likes = ArrayList<Triple<Long, Long, LocalDate>>()
    val reports = ArrayList<JsonObject>()
    /** Birthdays (year or null, month, day, show year) and the year each user last celebrated. */
    val birthdays = HashMap<Long, JsonObject>()
    val celebrated = HashMap<Long, Int>()

    private fun key(a: Long, b: Long) = minOf(a, b) to maxOf(a, b)
    fun bond(a: Long, b: Long): Bond? = bonds[key(a, b)]
    fun friends(a: Long, b: Long) = bond(a, b) != null
    fun user(id: Long): Account = server.accounts.byId[id] ?: throw HttpError(404, "user_not_found", "用户不存在")
    fun name(a: Account) = a.nickname?.takeIf { it.isNotBlank() } ?: a.username

    /** Makes [a] and [b] friends; their direct chat stops being temporary. */
    fun befriend(a: Account, b: Account): Bond {
        val bond = bonds.getOrPut(key(a.id, b.id)) { Bond(server.nextId(), minOf(a.id, b.id), maxOf(a.id, b.id), Instant.now()) }
        server.conversations.byId.values.filter { it.type == "direct" && it.members.keys == setOf(a.id, b.id) }
            .forEach { it.temporary = false }
        return bond
    }

    fun unfriend(a: Long, b: Long) {
        bonds.remove(key(a, b))
        listOf(a, b).forEach { server.push(it, "friendship.deleted", buildJsonObject { put("user_id", a + b - it) }) }
    }

    /** [blocker] stops [blocked] from reaching them through temporary chats; returns the block's id. */
    fun block(blocker: Account, blocked: Account): Long =
        server.nextId().also { blocks[it] = Triple(blocker.id, blocked.id, server.now()) }

    /** Adds a notification for [userId] and tells their sockets. */
    fun notify(userId: Long, category: String, type: String, title: String, fill: Notif.() -> Unit = {}): Notif {
        val note = Notif("n${server.nextId()}", userId, category, type, title, server.now()).apply(fill)
        notes += note
        server.push(userId, "notification.created", buildJsonObject { put("id", note.id); put("category", category) })
        return note
    }

    fun noteJson(n: Notif): JsonObject = buildJsonObject {
        val conv = n.conversationId?.let { server.conversations.byId[it] }
        put("id", n.id)
        put("category", n.category)
        put("type", n.type)
        put("title", n.title)
        put("body", n.body)
        put("time", n.time)
        put("unread", n.unread)
        put("pending", n.pending)
        n.actorId?.let { server.accounts.byId[it] }?.let { put("actor", it.json()) }
        put("conversation_id", n.conversationId)
        put("conversation_title", conv?.title)
        put("conversation_avatar_url", conv?.avatarUrl)
        put("post_id", n.postId)
        put("friend_request_id", n.friendRequestId)
        put("group_join_request_id", n.joinRequestId)
    }

    fun requestJson(r: FriendReq): JsonObject = buildJsonObject {
        put("id", r.id)
        put("requester_id", r.from)
        put("receiver_id", r.to)
        put("status", r.status)
        put("message", r.message)
        put("created_at", r.createdAt)
        put("requester", user(r.from).json())
        put("receiver", user(r.to).json())
    }

    /** [from] asks [to] to be friends, with an optional [note]. */
    fun request(from: Account, to: Account, note: String?): FriendReq {
        when {
            to.id == from.id -> throw HttpError(422, "cannot_add_self", "不能加自己为好友")
            friends(from.id, to.id) -> throw HttpError(409, "already_friends", "你们已经是好友了")
            (note?.length ?: 0) > 60 -> throw HttpError(422, "message_too_long", "附言最多 60 字")
            requests.values.any { it.from == from.id && it.to == to.id && it.status == "pending" } ->
                throw HttpError(409, "request_pending", "已经申请过了，等对方处理")
        }
        val r = FriendReq(server.nextId(), from.id, to.id, note, server.now())
        requests[r.id] = r
        notify(to.id, "friend", "friend_request", "${name(from)} 请求加你为好友") {
            body = note; pending = true; actorId = from.id; friendRequestId = r.id
        }
        server.push(to.id, "friend_request.created", requestJson(r))
        return r
    }

    /** Settles a pending friend request: accepted, rejected or ignored. */
    fun settle(r: FriendReq, status: String) {
        if (r.status != "pending") throw HttpError(409, "request_handled", "这条申请已经处理过了")
        r.status = status
        notes.filter { it.friendRequestId == r.id }.forEach { it.pending = false; it.unread = false }
        if (status == "ignored") notes.removeAll { it.friendRequestId == r.id }
        val from = user(r.from)
        val to = user(r.to)
        if (status == "accepted") {
            befriend(from, to)
            server.conversations.direct(from, to).temporary = false
            notify(r.from, "friend", "friend_request_accepted", "${name(to)} 通过了你的好友申请") { actorId = r.to }
            listOf(r.from, r.to).forEach { server.push(it, "friend_request.accepted", requestJson(r)) }
        } else if (status == "rejected") {
            server.push(r.to, "friend_request.rejected", requestJson(r))
        } else {
            server.push(r.to, "friend.request.ignored", requestJson(r))
        }
    }

    fun groupJson(conv: Conv, viewer: Account): JsonObject = buildJsonObject {
        put("id", conv.id)
        put("title", conv.title)
        put("display_title", conv.title)
        put("avatar_url", conv.avatarUrl)
        put("member_count", conv.members.size)
        put("join_mode", joinMode(conv))
        put("auto_approve", conv.bool("auto_approve"))
        put("join_question", conv.fields["join_question"] ?: JsonNull)
        put("description", conv.fields["description"] ?: JsonNull)
        put("plus_tier", conv.fields["plus_tier"] ?: JsonPrimitive("free"))
        put("joined", viewer.id in conv.members)
        put("join_request_status", joinRequests.values.lastOrNull { it.convId == conv.id && it.userId == viewer.id }?.status)
    }

    fun joinMode(conv: Conv) = (conv.fields["join_mode"] as? JsonPrimitive)?.contentOrNull ?: "approval"

    fun admins(conv: Conv) = conv.members.values.filter { it.role == "owner" || it.role == "admin" }.map { it.userId }

    /** Adds [user] to the group within its tier's member limit and says so in it. */
    fun join(conv: Conv, user: Account) = server.groups.add(conv, user)

    /** [user] asks to join [conv]: joined at once where the group lets anyone in, else its admins decide. */
    fun askToJoin(conv: Conv, user: Account, message: String?, answer: String?): JoinReq {
        val mode = joinMode(conv)
        when {
            user.id in conv.members -> throw HttpError(409, "already_member", "你已经在群里了")
            mode.startsWith("admin") -> throw HttpError(403, "invite_only", "这个群只能由群主或管理员邀请加入")
            mode == "question" && answer == null -> throw HttpError(422, "answer_required", "请先回答入群问题")
            joinRequests.values.any { it.convId == conv.id && it.userId == user.id && it.status == "pending" } ->
                throw HttpError(409, "request_pending", "已经申请过了，等管理员处理")
        }
        val r = JoinReq(server.nextId(), conv.id, user.id, message, answer)
        joinRequests[r.id] = r
        if (mode == "open" || conv.bool("auto_approve")) {
            r.status = "approved"
            join(conv, user)
        } else admins(conv).forEach { admin ->
            notify(admin, "group", "group_join_request", "${name(user)} 申请加入 ${conv.title}") {
                body = listOfNotNull(message, answer?.let { "回答：$it" }).joinToString("\n").ifEmpty { null }
                pending = true; actorId = user.id; conversationId = conv.id; joinRequestId = r.id
            }
            server.push(admin, "group.join_request.created", buildJsonObject { put("id", r.id); put("conversation_id", conv.id) })
        }
        return r
    }

    fun memberJson(m: Member): JsonObject = buildJsonObject {
        put("user_id", m.userId)
        put("role", m.role)
        put("muted", m.fields["muted"] ?: JsonPrimitive(false))
        put("muted_until", m.fields["muted_until"] ?: JsonNull)
        put("nickname", m.fields["nickname"] ?: JsonNull)
        put("title", m.fields["title"] ?: JsonNull)
    }

    // ===== Intimacy =====

    fun today(): LocalDate = LocalDate.now(ZONE)

    fun levelOf(points: Int): Int = LEVELS.indexOfLast { points >= it.first } + 1

    /** Unlocked levels per badge series for [bond], from what the two have done. */
    fun metric(bond: Bond, series: String): Int = when (series) {
        "chatter" -> bond.messages
        "streak" -> bestStreak(bond)
        else -> bond.gifts
    }

    /** Counts [points] of [source] for the pair today (within the caps) and tells both sides. */
    fun gain(bond: Bond, source: String, points: Int) {
        val before = levelOf(bond.intimacy)
        val day = bond.day(today())
        val room = (DAILY_CAP - day.gained).coerceAtLeast(0)
        when (source) {
            "chat" -> day.chat += minOf(points, CHAT_CAP - day.chat, room).coerceAtLeast(0)
            "gift" -> day.gift += minOf(points, GIFT_CAP - day.gift, room).coerceAtLeast(0)
            else -> day.streak += minOf(points, room)
        }
        val unlocked = SERIES.flatMap { s ->
            s.levels.filter { metric(bond, s.key) >= it.threshold && "${s.key}.${it.level}" !in bond.badges }
                .map { s to it }
        }
        unlocked.forEach { (s, l) ->
            bond.badges["${s.key}.${l.level}"] = Instant.now()
            listOf(bond.a, bond.b).forEach { bond.unseen.getOrPut(it) { HashSet() } += "${s.key}.${l.level}" }
        }
        for (me in listOf(bond.a, bond.b)) {
            val friend = user(bond.other(me))
            server.push(me, "intimacy.updated", buildJsonObject {
                put("friend_id", friend.id)
                put("intimacy", bond.intimacy)
                put("level", levelOf(bond.intimacy))
                put("level_name", LEVELS[levelOf(bond.intimacy) - 1].second)
                put("today_gained", day.gained)
                put("badge", shownBadge(bond, me) ?: JsonNull)
            })
            val about = buildJsonObject { put("display_name", name(friend)) }
            if (unlocked.isNotEmpty()) server.push(me, "intimacy.badge.unlocked", buildJsonObject {
                put("friend_id", friend.id)
                put("friend", about)
                put("badges", JsonArray(unlocked.map { (s, l) -> badgeJson(s, l, bond) }))
            })
            if (levelOf(bond.intimacy) > before) server.push(me, "intimacy.level.up", buildJsonObject {
                put("friend_id", friend.id)
                put("friend", about)
                put("level", levelOf(bond.intimacy))
                put("level_name", LEVELS[levelOf(bond.intimacy) - 1].second)
            })
        }
    }

    /** A message in the direct chat of two friends: chat points, and the streak once both spoke. */
    fun spoke(conv: Conv, message: StubMessage) {
        if (conv.type != "direct" || message.type == "system") return
        val other = conv.members.keys.firstOrNull { it != message.senderId } ?: return
        val bond = bond(message.senderId, other) ?: return
        val day = bond.day(today())
        day.said.merge(message.senderId, 1, Int::plus)
        gain(bond, "chat", CHAT_POINTS)
        if (bond.lit(today()) && day.streak == 0) gain(bond, "streak", STREAK_POINTS)
    }

    /** A gift between friends (the gifts area calls this). */
    fun gifted(from: Long, to: Long) {
        val bond = bond(from, to) ?: return
        bond.gifts += 1
        gain(bond, "gift", GIFT_POINTS)
    }

    fun badgeJson(s: BadgeSeries, l: BadgeLevel, bond: Bond): JsonObject = buildJsonObject {
        put("series", s.key)
        put("series_name", s.name)
        put("level", l.level)
        put("name", l.name)
        put("tier", l.tier)
        put("icon", s.icon)
        put("unlocked_at", bond.badges["${s.key}.${l.level}"]?.toString())
    }

    /** The badge [viewer] shows by the friend's name: their choice, else the highest tier. */
    fun shownBadge(bond: Bond, viewer: Long): JsonObject? {
        val choice = bond.display[viewer] ?: "auto"
        if (choice == "none") return null
        val owned = SERIES.flatMap { s -> s.levels.filter { "${s.key}.${it.level}" in bond.badges }.map { s to it } }
            .filter { choice == "auto" || it.first.key == choice }
        return owned.maxWithOrNull(compareBy({ it.second.tier }, { bond.badges["${it.first.key}.${it.second.level}"] }))
            ?.let { (s, l) -> badgeJson(s, l, bond) }
    }

    fun bondJson(bond: Bond, viewer: Long, rank: Int): JsonObject = buildJsonObject {
        val level = levelOf(bond.intimacy)
        put("rank", rank)
        put("friend", user(bond.other(viewer)).json())
        put("intimacy", bond.intimacy)
        put("level", level)
        put("level_name", LEVELS[level - 1].second)
        put("today_gained", bond.days[today()]?.gained ?: 0)
        put("streak_days", sparkDays(bond))
        put("badge", shownBadge(bond, viewer) ?: JsonNull)
        put("badge_count", bond.badges.size)
        put("new_badges", bond.unseen[viewer]?.size ?: 0)
        put("friends_since", bond.since.toString())
    }

    fun mine(viewer: Long) = bonds.values.filter { viewer == it.a || viewer == it.b }.sortedByDescending { it.intimacy }

    // ===== Spark =====

    /** Lit days counted back from [end], forgiving one missed day at a time; relit days bridge. */
    fun streak(bond: Bond, end: LocalDate): Int {
        val first = bond.days.keys.firstOrNull() ?: return 0
        var d = end
        var count = 0
        var missed = 0
        while (d >= first) {
            if (bond.lit(d)) { count++; missed = 0 } else if (d in bond.restored) missed = 0 else if (++missed > GRACE_DAYS) break
            d = d.minusDays(1)
        }
        return count
    }

    fun bestStreak(bond: Bond): Int = bond.days.keys.filter { bond.lit(it) }.maxOfOrNull { streak(bond, it) } ?: 0

    /** The last day the spark was alive (lit or bridged by a relight). */
    fun lastAlive(bond: Bond): LocalDate? = (bond.days.keys.filter { bond.lit(it) } + bond.restored).maxOrNull()

    /** The streak as it stands today: 0 once the spark is out. */
    fun sparkDays(bond: Bond): Int {
        val last = lastAlive(bond) ?: return 0
        return if (last.plusDays(GRACE_DAYS + 1L) >= today()) streak(bond, last) else 0
    }

    fun spark(bond: Bond, viewer: Long): JsonObject {
        val today = today()
        val lastLit = lastAlive(bond)
        val missedSince = lastLit?.let { java.time.temporal.ChronoUnit.DAYS.between(it, today).toInt() } ?: 0
        val status = when {
            lastLit == null -> "none"
            missedSince == 0 -> "lit"
            missedSince == 1 -> "pending"
            missedSince <= GRACE_DAYS + 1 -> "dying"
            else -> "out"
        }
        val days = sparkDays(bond)
        val said = bond.days[today]?.said
        return buildJsonObject {
            put("status", status)
            put("days", days)
            val level = SPARK_LEVELS.lastOrNull { days >= it.third }
            val next = SPARK_LEVELS.firstOrNull { days < it.third }
            put("level", level?.let { SPARK_LEVELS.indexOf(it) + 1 } ?: 0)
            put("level_name", level?.first)
            put("level_key", level?.second)
            put("today_lit", status == "lit")
            put("i_spoke_today", (said?.get(viewer) ?: 0) > 0)
            put("friend_spoke_today", (said?.get(bond.other(viewer)) ?: 0) > 0)
            put("dying", status == "dying")
            put("best_days", bestStreak(bond))
            put("next_level", next?.let { SPARK_LEVELS.indexOf(it) + 1 })
            put("next_level_name", next?.first)
            put("next_level_days", next?.third)
            put("days_to_next", next?.let { it.third - days })
            put("relight_cost", RELIGHT_COST)
            if (status == "out") {
                val lost = streak(bond, lastLit!!)
                val out = lastLit.plusDays(GRACE_DAYS + 2L).atStartOfDay(ZONE).toInstant()
                val deadline = out.plusSeconds(RELIGHT_WINDOW_DAYS * 86_400L)
                val cooldown = bond.relitAt?.plusSeconds(RELIGHT_COOLDOWN_DAYS * 86_400L)?.takeIf { it.isAfter(Instant.now()) }
                val block = when {
                    cooldown != null -> "cooldown"
                    Instant.now().isAfter(deadline) -> "expired"
                    else -> null
                }
                put("lit_on", lastLit.toString())
                put("extinguished_at", out.toString())
                put("lost_days", lost)
                put("lost_level_key", SPARK_LEVELS.lastOrNull { lost >= it.third }?.second)
                put("can_relight", block == null && lost > 0)
                put("relight_block", block)
                put("relight_deadline", deadline.toString())
                put("relight_cooldown_until", cooldown?.toString())
            }
            put("relit_at", bond.relitAt?.toString())
        }
    }

    fun sparkDetail(bond: Bond, viewer: Long): JsonObject = buildJsonObject {
        val other = bond.other(viewer)
        put("friend_id", other)
        server.conversations.byId.values.firstOrNull { it.type == "direct" && it.members.keys == setOf(viewer, other) }
            ?.let { put("conversation_id", it.id) }
        put("spark", spark(bond, viewer))
        put("rules", buildJsonObject {
            put("timezone", "UTC+8")
            put("levels", JsonArray(SPARK_LEVELS.mapIndexed { i, (n, k, d) ->
                buildJsonObject { put("level", i + 1); put("name", n); put("key", k); put("min_days", d) }
            }))
            put("grace_missed_days", GRACE_DAYS)
            put("relight_cost", RELIGHT_COST)
            put("relight_window_days", RELIGHT_WINDOW_DAYS)
            put("relight_cooldown_days", RELIGHT_COOLDOWN_DAYS)
        })
    }

    // ===== Birthdays =====

    fun birthdayToday(userId: Long): Boolean {
        val b = birthdays[userId] ?: return false
        val t = today()
        return b.int("month") == t.monthValue && b.int("day") == t.dayOfMonth
    }

    companion object {
        val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
        const val DAILY_CAP = 40
        const val CHAT_POINTS = 2
        const val CHAT_CAP = 20
        const val GIFT_POINTS = 10
        const val GIFT_CAP = 20
        const val STREAK_POINTS = 5
        val LEVELS = listOf(0 to "初识", 20 to "熟悉", 60 to "好友", 150 to "挚友", 300 to "知己", 600 to "灵魂之交")
        val SERIES = listOf(
            BadgeSeries("chatter", "话匣子", "sparkle", "一起发过的消息", listOf(BadgeLevel(1, "话匣子", 1, 10), BadgeLevel(2, "聊不完", 2, 100), BadgeLevel(3, "无话不谈", 3, 500))),
            BadgeSeries("streak", "形影不离", "firework", "火花最长连续天数", listOf(BadgeLevel(1, "三日之约", 1, 3), BadgeLevel(2, "一周不断", 2, 7), BadgeLevel(3, "月月相伴", 3, 30))),
            BadgeSeries("gifts", "礼尚往来", "gems", "互送的礼物", listOf(BadgeLevel(1, "心意", 1, 1), BadgeLevel(2, "常来常往", 2, 10))),
        )
        const val GRACE_DAYS = 1
        const val RELIGHT_COST = 100
        const val RELIGHT_WINDOW_DAYS = 3
        const val RELIGHT_COOLDOWN_DAYS = 30
        val SPARK_LEVELS = listOf(
            Triple("火苗", "ember", 1), Triple("小火花", "spark", 3), Triple("火花", "flame", 7),
            Triple("大火花", "blaze", 30), Triple("烈焰", "inferno", 100), Triple("永恒之火", "eternal", 365),
        )
    }
}

class BadgeLevel(val level: Int, val name: String, val tier: Int, val threshold: Int)

class BadgeSeries(val key: String, val name: String, val icon: String, val condition: String, val levels: List<BadgeLevel>)

val StubServer.social: Social get() = area { Social(this) }

private fun Conv.bool(key: String) = (fields[key] as? JsonPrimitive)?.booleanOrNull == true
private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
private fun Call.long(key: String) = (body[key] as? JsonPrimitive)?.longOrNull

fun StubServer.installSocial() {
    afterPost += { conv, message -> social.spoke(conv, message) }

    // ----- friends and requests -----
    handle("GET", "/friends") {
        JsonArray(server.social.mine(me.id).sortedBy { it.since }.map { b ->
            buildJsonObject {
                put("id", b.id)
                put("user", me.json())
                put("friend", server.social.user(b.other(me.id)).json())
                put("created_at", b.since.toString())
            }
        })
    }
    handle("DELETE", "/friends/{id}") {
        val other = longParam("id")
        if (!server.social.friends(me.id, other)) throw HttpError(404, "not_friends", "你们还不是好友")
        server.social.unfriend(me.id, other)
        buildJsonObject { put("ok", true) }
    }
    handle("GET", "/friends/requests/incoming") {
        JsonArray(server.social.requests.values.filter { it.to == me.id && it.status == "pending" }.map { server.social.requestJson(it) })
    }
    handle("GET", "/friends/requests/outgoing") {
        JsonArray(server.social.requests.values.filter { it.from == me.id }.map { server.social.requestJson(it) })
    }
    handle("POST", "/friends/requests") {
        val to = server.social.user(long("receiver_id") ?: throw HttpError(422, "invalid_receiver", "要加谁为好友？"))
        server.social.requestJson(server.social.request(me, to, str("message")?.trim()?.ifEmpty { null }))
    }
    for (action in listOf("accept", "reject", "ignore")) {
        handle("POST", "/friends/requests/{id}/$action") {
            val r = server.social.requests[longParam("id")]?.takeIf { it.to == me.id }
                ?: throw HttpError(404, "request_not_found", "好友申请不存在")
            server.social.settle(r, mapOf("accept" to "accepted", "reject" to "rejected", "ignore" to "ignored").getValue(action))
            server.social.requestJson(r)
        }
    }
    handle("POST", "/friends/requests/ignore-all") {
        val mine = server.social.requests.values.filter { it.to == me.id && it.status == "pending" }
        mine.forEach { server.social.settle(it, "ignored") }
        buildJsonObject { put("ignored", mine.size) }
    }

    // ----- notifications -----
    handle("GET", "/notifications") {
        val limit = query("limit")?.toIntOrNull() ?: 100
        val mine = server.social.notes.filter { it.userId == me.id }
        buildJsonObject {
            put("items", JsonArray(mine.asReversed().take(limit).map { server.social.noteJson(it) }))
            put("unread_count", mine.count { it.unread })
        }
    }
    handle("POST", "/notifications/seen") {
        server.social.notes.filter { it.userId == me.id && it.category != "post" }.forEach { it.unread = false }
        server.push(me.id, "notification.seen", buildJsonObject { put("user_id", me.id) })
        buildJsonObject { put("ok", true) }
    }
    handle("POST", "/posts/notifications/read") {
        server.social.notes.filter { it.userId == me.id && it.category == "post" }.forEach { it.unread = false }
        buildJsonObject { put("ok", true) }
    }

    // ----- users -----
    handle("GET", "/users/search") {
        me
        val q = query("q")?.trim().orEmpty()
        val hits = if (q.isEmpty()) emptyList() else server.accounts.byId.values.filter {
            it.username.contains(q, true) || it.nickname?.contains(q, true) == true || it.id.toString() == q
        }
        JsonArray(hits.take(20).map { it.json() })
    }
    handle("GET", "/users/recommended") {
        JsonArray(server.accounts.byId.values.reversed().filter { it.id != me.id && !server.social.friends(me.id, it.id) }
            .take(10).map { it.json() })
    }
    handle("GET", "/users/online") {
        me
        val online = server.accounts.byId.values.filter { server.connected(it.id) }
        buildJsonObject {
            put("online_count", online.size)
            put("users", JsonArray(online.map { it.json() }))
        }
    }
    handle("GET", "/users/me/birthday") { birthday(me) }
    handle("PUT", "/users/me/birthday") {
        val y = body["year"].let { (it as? JsonPrimitive)?.intOrNull }
        val m = (body["month"] as? JsonPrimitive)?.intOrNull
        val d = (body["day"] as? JsonPrimitive)?.intOrNull
        val valid = m != null && d != null && runCatching { LocalDate.of(y ?: 2000, m, d) }.isSuccess &&
            (y == null || y in 1900..server.social.today().year)
        if (!valid) throw HttpError(422, "invalid_birthday", "生日日期不对")
        server.social.birthdays[me.id] = buildJsonObject {
            put("year", y); put("month", m); put("day", d)
            put("show_year", (body["show_year"] as? JsonPrimitive)?.booleanOrNull == true)
        }
        me.fields["is_birthday_today"] = JsonPrimitive(server.social.birthdayToday(me.id))
        birthday(me)
    }
    handle("DELETE", "/users/me/birthday") {
        server.social.birthdays.remove(me.id)
        me.fields.remove("is_birthday_today")
        birthday(me)
    }
    handle("POST", "/users/me/birthday/celebrated") {
        if (!server.social.birthdayToday(me.id)) throw HttpError(409, "not_birthday", "今天不是你的生日")
        server.social.celebrated[me.id] = server.social.today().year
        birthday(me)
    }
    handle("GET", "/users/{id}") {
        me
        val u = server.social.user(longParam("id"))
        JsonObject(u.json() + buildJsonObject {
            put("profile_like_count", server.social.likes.count { it.second == u.id })
            put("is_birthday_today", server.social.birthdayToday(u.id))
        })
    }
    handle("GET", "/users/{id}/likes") { likeState(me, server.social.user(longParam("id"))) }
    handle("POST", "/users/{id}/likes") {
        val target = server.social.user(longParam("id"))
        val state = likeState(me, target)
        if (state["can_like"] != JsonPrimitive(true)) {
            val reason = (state["reason"] as? JsonPrimitive)?.contentOrNull
            throw HttpError(409, reason, "暂时不能点赞", buildJsonObject { put("reason", reason) })
        }
        server.social.likes += Triple(me.id, target.id, server.social.today())
        likeState(me, target)
    }

    // ----- direct chats, temporary-chat blocks -----
    handle("POST", "/conversations/direct") {
        val other = server.social.user(long("user_id") ?: throw HttpError(422, "invalid_user", "和谁聊？"))
        if (other.id == me.id) throw HttpError(422, "cannot_chat_self", "不能和自己私聊")
        val friends = server.social.friends(me.id, other.id)
        if (!friends && server.social.blocks.values.any { it.first == other.id && it.second == me.id }) {
            throw HttpError(403, "temporary_blocked", "对方已屏蔽和你的临时会话")
        }
        val conv = server.conversations.direct(me, other)
        conv.temporary = !friends
        server.conversations.json(conv, me)
    }
    handle("POST", "/conversations/{id}/temporary/block") {
        val conv = server.conversations.of(longParam("id"), me)
        val peer = conv.members.keys.firstOrNull { it != me.id }
        if (conv.type != "direct" || !conv.temporary || peer == null) throw HttpError(409, "not_temporary", "这不是临时会话")
        val id = server.social.block(me, server.social.user(peer))
        buildJsonObject { put("id", id); put("blocked_user_id", peer) }
    }
    handle("GET", "/friends/temporary-blocks") {
        JsonArray(server.social.blocks.filterValues { it.first == me.id }.map { (id, b) ->
            buildJsonObject {
                put("id", id)
                put("blocked_user_id", b.second)
                server.accounts.byId[b.second]?.let { put("blocked_user", it.json()) }
                put("created_at", b.third)
            }
        })
    }
    handle("DELETE", "/friends/temporary-blocks/{id}") {
        val id = longParam("id")
        if (server.social.blocks[id]?.first != me.id) throw HttpError(404, "block_not_found", "屏蔽记录不存在")
        server.social.blocks.remove(id)
        buildJsonObject { put("ok", true) }
    }

    // ----- groups: search, create, join -----
    fun groups() = conversations.byId.values.filter { it.type == "group" }
    handle("GET", "/conversations/groups/search") {
        val q = query("q")?.trim().orEmpty()
        JsonArray(groups().filter { q.isNotEmpty() && (it.title?.contains(q, true) == true || it.id.toString() == q) }
            .take(20).map { server.social.groupJson(it, me) })
    }
    handle("GET", "/conversations/groups/recommended") {
        JsonArray(groups().filter { me.id !in it.members }.sortedByDescending { it.members.size }.take(10)
            .map { server.social.groupJson(it, me) })
    }
    handle("POST", "/conversations/groups") {
        val title = str("title")?.trim().orEmpty()
        if (title.isEmpty()) throw HttpError(422, "title_required", "给群聊起个名字")
        val others = (body["member_ids"] as? JsonArray).orEmpty().map {
            server.social.user((it as? JsonPrimitive)?.longOrNull ?: throw HttpError(422, "invalid_member", "成员不对"))
        }.filter { it.id != me.id }
        val conv = server.conversations.create("group", title, me, others)
        server.conversations.post(conv, me, "system", "${server.social.name(me)} 创建了群聊")
        server.conversations.json(conv, me)
    }
    handle("POST", "/conversations/{id}/join") {
        val conv = groups().firstOrNull { it.id == longParam("id") } ?: throw HttpError(404, "conversation_not_found", "群聊不存在")
        if (me.id in conv.members) throw HttpError(409, "already_member", "你已经在群里了")
        val mode = server.social.joinMode(conv)
        if (mode != "open" && !(mode == "approval" && conv.bool("auto_approve"))) {
            throw HttpError(403, "approval_required", "加入这个群需要申请")
        }
        server.social.join(conv, me)
        server.conversations.json(conv, me)
    }
    handle("POST", "/conversations/{id}/join-requests") {
        val conv = groups().firstOrNull { it.id == longParam("id") } ?: throw HttpError(404, "conversation_not_found", "群聊不存在")
        val r = server.social.askToJoin(conv, me, str("message")?.trim()?.ifEmpty { null }, str("answer")?.trim()?.ifEmpty { null })
        buildJsonObject { put("id", r.id); put("conversation_id", conv.id); put("status", r.status) }
    }
    conversationViews += { server, conv, viewer ->
        val count = if (viewer.id in server.social.admins(conv)) server.social.joinRequests.values.count { it.convId == conv.id && it.status == "pending" } else 0
        mapOf("pending_join_request_count" to JsonPrimitive(count))
    }
    handle("GET", "/conversations/join-requests/incoming") {
        val s = server.social
        JsonArray(s.joinRequests.values.filter { r -> server.conversations.byId[r.convId]?.let { me.id in s.admins(it) } == true }.map {
            val user = s.user(it.userId)
            buildJsonObject {
                put("id", it.id); put("conversation_id", it.convId); put("status", it.status)
                put("user_id", user.id); put("user_name", s.name(user)); put("user", user.json())
                put("message", listOfNotNull(it.message, it.answer).joinToString(" · "))
            }
        })
    }
    handle("GET", "/conversations/join-requests/outgoing") {
        JsonArray(server.social.joinRequests.values.filter { it.userId == me.id }.map {
            buildJsonObject { put("id", it.id); put("conversation_id", it.convId); put("status", it.status) }
        })
    }
    for (action in listOf("accept", "reject")) {
        handle("POST", "/conversations/join-requests/{id}/$action") {
            val s = server.social
            val r = s.joinRequests[longParam("id")] ?: throw HttpError(404, "request_not_found", "入群申请不存在")
            val conv = server.conversations.byId.getValue(r.convId)
            if (me.id !in s.admins(conv)) throw HttpError(403, "forbidden", "只有群主或管理员可以处理")
            if (r.status != "pending") throw HttpError(409, "request_handled", "这条申请已经处理过了")
            val requester = s.user(r.userId)
            // A full group refuses the newcomer and the request stays pending.
            if (action == "accept") s.join(conv, requester)
            r.status = if (action == "accept") "approved" else "rejected"
            s.notes.filter { it.joinRequestId == r.id }.forEach { it.pending = false; it.unread = false }
            if (action == "accept") {
                s.notify(r.userId, "group", "group_join_approved", "你已加入 ${conv.title}") { conversationId = conv.id; actorId = me.id }
            }
            val event = buildJsonObject { put("id", r.id); put("conversation_id", conv.id); put("status", r.status) }
            (s.admins(conv) + r.userId).forEach { server.push(it, "group.join_request.updated", event) }
            event
        }
    }


    // ----- the member card -----
    fun Call.target(): Pair<Conv, Member> {
        val conv = server.conversations.of(longParam("id"), me)
        val member = conv.members[longParam("uid")] ?: throw HttpError(404, "member_not_found", "TA 不在这个群里")
        return conv to member
    }
    /** Owner over everyone else; admins over plain members. */
    fun Call.manage(conv: Conv, target: Member, ownerOnly: Boolean = false): Member {
        val mine = conv.members.getValue(me.id).role
        val allowed = conv.type == "group" && target.userId != me.id && target.role != "owner" &&
            (mine == "owner" || (!ownerOnly && mine == "admin" && target.role == "member"))
        if (!allowed) throw HttpError(403, "forbidden", "你没有这个权限")
        return target
    }
    fun updated(conv: Conv, m: Member): JsonObject {
        val json = social.memberJson(m)
        conv.members.keys.forEach { push(it, "conversation.member.updated", buildJsonObject {
            put("conversation_id", conv.id); put("member", json)
        }) }
        return json
    }
    handle("GET", "/conversations/{id}/members/{uid}") { server.social.memberJson(target().second) }
    handle("PATCH", "/conversations/{id}/members/{uid}/mute") {
        val (conv, m) = target()
        manage(conv, m)
        val muted = (body["muted"] as? JsonPrimitive)?.booleanOrNull == true
        val until = str("muted_until")
        if (muted && (until == null || runCatching { Instant.parse(until) }.getOrNull()?.isAfter(Instant.now()) != true)) {
            throw HttpError(422, "invalid_mute", "禁言结束时间不对")
        }
        m.fields["muted"] = JsonPrimitive(muted)
        m.fields["muted_until"] = if (muted) JsonPrimitive(until) else JsonNull
        updated(conv, m)
    }
    handle("PATCH", "/conversations/{id}/members/{uid}/role") {
        val (conv, m) = target()
        manage(conv, m, ownerOnly = true)
        val role = str("role")
        if (role != "admin" && role != "member") throw HttpError(422, "invalid_role", "只能设为管理员或成员")
        m.role = role
        updated(conv, m)
    }
    handle("PATCH", "/conversations/{id}/members/{uid}/title") {
        val (conv, m) = target()
        if (conv.members.getValue(me.id).role != "owner") throw HttpError(403, "forbidden", "只有群主可以设置头衔")
        val title = str("title")?.trim()?.ifEmpty { null }
        if ((title?.length ?: 0) > 12) throw HttpError(422, "title_too_long", "头衔最多 12 个字")
        m.fields["title"] = title?.let { JsonPrimitive(it) } ?: JsonNull
        updated(conv, m)
    }
    handle("DELETE", "/conversations/{id}/members/{uid}") {
        val conv = server.conversations.of(longParam("id"), me)
        val uid = longParam("uid")
        manage(conv, conv.members[uid] ?: throw HttpError(404, "member_not_found", "TA 不在这个群里"))
        conv.members.remove(uid)
        val event = buildJsonObject { put("conversation_id", conv.id); put("user_id", uid) }
        (conv.members.keys + uid).forEach { server.push(it, "conversation.member.removed", event) }
        buildJsonObject { put("ok", true) }
    }
    handle("POST", "/conversations/{id}/members/{uid}/poke") {
        val (conv, m) = target()
        val who = server.social.user(m.userId)
        val text = if (m.userId == me.id) "${server.social.name(me)} 戳了戳自己" else "${server.social.name(me)} 戳了戳 ${server.social.name(who)}"
        val message = server.conversations.post(conv, me, "system", text, buildJsonObject { put("poke_user_id", who.id) })
        conv.members.keys.forEach { server.push(it, "conversation.member.poked", buildJsonObject {
            put("conversation_id", conv.id); put("user_id", who.id); put("from_user_id", me.id)
        }) }
        server.conversations.messageJson(message, me.id)
    }

    // ----- reports -----
    handle("GET", "/reports/options") {
        me
        buildJsonObject {
            put("reasons", JsonArray(REPORT_REASONS.map { (r, needs) -> buildJsonObject { put("reason", r); put("details_required", needs) } }))
            put("details_min_length", 10)
        }
    }
    handle("POST", "/reports") {
        val reason = str("reason")?.trim().orEmpty()
        val details = (str("details") ?: str("description"))?.trim().orEmpty()
        val needs = REPORT_REASONS.firstOrNull { it.first == reason }?.second
            ?: throw HttpError(422, "invalid_reason", "请选择举报原因")
        if (needs && details.length < 10) throw HttpError(422, "details_too_short", "请把情况说清楚（至少 10 字）")
        if (long("reported_user_id") == me.id) throw HttpError(422, "cannot_report_self", "不能举报自己")
        val target = str("target_type") to long("target_id")
        if (server.social.reports.any { it["reporter_id"] == JsonPrimitive(me.id) && it["status"] == JsonPrimitive("pending") &&
                (it["target_type"] as? JsonPrimitive)?.contentOrNull == target.first && (it["target_id"] as? JsonPrimitive)?.longOrNull == target.second }) {
            throw HttpError(409, "already_reported", "你已经举报过了，正在处理")
        }
        val report = JsonObject(body + buildJsonObject {
            put("id", server.nextId()); put("reporter_id", me.id); put("status", "pending"); put("created_at", server.now())
        })
        server.social.reports += report
        report
    }

    // ----- intimacy -----
    handle("GET", "/intimacy/friends") {
        val mine = server.social.mine(me.id)
        buildJsonObject {
            put("enabled", true)
            put("daily_cap", Social.DAILY_CAP)
            put("items", JsonArray(mine.mapIndexed { i, b -> server.social.bondJson(b, me.id, i + 1) }))
            put("total", mine.size)
        }
    }
    handle("GET", "/intimacy/rules") {
        me
        buildJsonObject {
            put("enabled", true)
            put("daily_cap", Social.DAILY_CAP)
            put("sources", buildJsonArray {
                add(source("chat", "聊天", Social.CHAT_CAP, "私聊里每发一条消息 +${Social.CHAT_POINTS}"))
                add(source("streak", "互动", null, "同一天里互相发过消息 +${Social.STREAK_POINTS}"))
                add(source("gift", "送礼", Social.GIFT_CAP, "每送一份礼物 +${Social.GIFT_POINTS}"))
            })
        }
    }
    handle("GET", "/intimacy/friends/{id}") {
        val s = server.social
        val bond = bondOf(this)
        val mine = s.mine(me.id)
        val level = s.levelOf(bond.intimacy)
        val today = bond.days[s.today()]
        val other = bond.other(me.id)
        val new = bond.unseen.remove(me.id).orEmpty()
        buildJsonObject {
            put("friend", s.user(other).json())
            put("friends_since", bond.since.toString())
            put("friend_days", java.time.Duration.between(bond.since, Instant.now()).toDays().toInt() + 1)
            put("intimacy", bond.intimacy)
            put("level", buildJsonObject {
                put("level", level); put("name", Social.LEVELS[level - 1].second); put("threshold", Social.LEVELS[level - 1].first)
                Social.LEVELS.getOrNull(level)?.let { (t, n) -> put("next_level", level + 1); put("next_name", n); put("next_threshold", t) }
            })
            put("rank", mine.indexOf(bond) + 1)
            put("friend_count", mine.size)
            put("display", bond.display[me.id] ?: "auto")
            put("badge", s.shownBadge(bond, me.id) ?: JsonNull)
            put("today", buildJsonObject {
                put("date", s.today().toString()); put("gained", today?.gained ?: 0); put("counted", today?.gained ?: 0)
                put("cap", Social.DAILY_CAP); put("chat", today?.chat ?: 0); put("gift", today?.gift ?: 0); put("streak", today?.streak ?: 0)
                put("messages_mine", today?.said?.get(me.id) ?: 0); put("messages_theirs", today?.said?.get(other) ?: 0)
                put("chat_cap", Social.CHAT_CAP); put("gift_cap", Social.GIFT_CAP)
            })
            put("stats", buildJsonObject {
                put("messages_total", bond.messages)
                put("messages_mine", bond.days.values.sumOf { it.said[me.id] ?: 0 })
                put("messages_theirs", bond.days.values.sumOf { it.said[other] ?: 0 })
                put("mutual_days", bond.days.keys.count { bond.lit(it) })
                put("streak_days", s.sparkDays(bond))
                put("best_streak", s.bestStreak(bond))
                put("weekend_days", bond.days.keys.count { bond.lit(it) && it.dayOfWeek.value >= 6 })
                put("best_day_messages", bond.days.values.maxOfOrNull { it.said.values.sum() } ?: 0)
                put("gift_count", bond.gifts)
            })
            put("badge_count", bond.badges.size)
            put("total_badges", Social.SERIES.sumOf { it.levels.size })
            put("series", JsonArray(Social.SERIES.map { series ->
                val owned = series.levels.filter { "${series.key}.${it.level}" in bond.badges }
                buildJsonObject {
                    put("key", series.key); put("name", series.name); put("condition", series.condition); put("icon", series.icon)
                    put("current", s.metric(bond, series.key))
                    put("level", owned.size); put("max_level", series.levels.size)
                    put("next_threshold", series.levels.getOrNull(owned.size)?.threshold)
                    put("levels", JsonArray(series.levels.map { l ->
                        buildJsonObject {
                            put("level", l.level); put("name", l.name); put("tier", l.tier); put("threshold", l.threshold)
                            put("unlocked_at", bond.badges["${series.key}.${l.level}"]?.toString())
                            put("is_new", "${series.key}.${l.level}" in new)
                        }
                    }))
                }
            }))
        }
    }
    handle("GET", "/intimacy/friends/{id}/history") {
        val bond = bondOf(this)
        buildJsonObject {
            put("items", JsonArray(bond.days.entries.reversed().map { (date, d) ->
                buildJsonObject {
                    put("date", date.toString()); put("gained", d.gained); put("chat", d.chat); put("gift", d.gift)
                    put("streak", d.streak); put("mutual", bond.lit(date))
                }
            }))
        }
    }
    handle("PUT", "/intimacy/friends/{id}/badge") {
        val bond = bondOf(this)
        val choice = str("badge").orEmpty()
        val ok = choice == "auto" || choice == "none" || bond.badges.keys.any { it.startsWith("$choice.") }
        if (!ok) throw HttpError(422, "badge_locked", "还没解锁这个系列的徽章")
        bond.display[me.id] = choice
        buildJsonObject { put("display", choice); put("badge", server.social.shownBadge(bond, me.id) ?: JsonNull) }
    }

    // ----- spark -----
    handle("GET", "/friends/{id}/spark") { server.social.sparkDetail(bondOf(this), me.id) }
    handle("POST", "/friends/{id}/spark/relight") {
        val s = server.social
        val bond = bondOf(this)
        val spark = s.spark(bond, me.id)
        if (spark["can_relight"] != JsonPrimitive(true)) {
            throw HttpError(409, "cannot_relight", "现在不能重燃火花", buildJsonObject { put("relight_block", spark["relight_block"] ?: JsonNull) })
        }
        spendCoins(me, Social.RELIGHT_COST)
        generateSequence(s.lastAlive(bond)!!.plusDays(1)) { it.plusDays(1) }.takeWhile { it < s.today() }.forEach { bond.restored += it }
        bond.relitAt = Instant.now()
        val restored = (spark["lost_days"] as? JsonPrimitive)?.intOrNull ?: 0
        listOf(bond.a, bond.b).forEach { server.push(it, "spark.updated", s.sparkDetail(bond, it)) }
        buildJsonObject { put("friend_id", bond.other(me.id)); put("restored_days", restored); put("spark", s.spark(bond, me.id)) }
    }
}

private val REPORT_REASONS = listOf("垃圾广告" to false, "辱骂骚扰" to false, "色情低俗" to false, "违法违规" to false, "冒充他人" to false, "其他" to true)

private fun source(key: String, label: String, cap: Int?, detail: String) = buildJsonObject {
    put("key", key); put("label", label); put("cap", cap); put("detail", detail)
}

/** The bond of the caller and the friend in the path, or 404 as for strangers. */
private fun StubServer.bondOf(call: Call): Bond =
    social.bond(call.me.id, call.longParam("id")) ?: throw HttpError(404, "not_friends", "你们还不是好友")

/** Coins for spark relight: accounts hold none until a test grants them (the wallet's own file). */
private fun spendCoins(user: Account, cost: Int) {
    throw HttpError(402, "insufficient_coins", "金币不够", buildJsonObject { put("shortfall", cost); put("balance", 0) })
}

private fun StubServer.likeState(me: Account, target: Account): JsonObject {
    val s = social
    val today = s.today()
    val leftToday = LIKES_PER_DAY - s.likes.count { it.first == me.id && it.third == today }
    val likedToday = s.likes.any { it.first == me.id && it.second == target.id && it.third == today }
    val muted = me.fields["like_muted"] == JsonPrimitive(true)
    val reason = when {
        target.id == me.id -> "self"
        (target.fields["is_bot"] as? JsonPrimitive)?.booleanOrNull == true -> "bot"
        likedToday -> "liked_today"
        muted -> "muted"
        leftToday <= 0 -> "limit"
        else -> null
    }
    return buildJsonObject {
        put("like_count", s.likes.count { it.second == target.id })
        put("today_count", s.likes.count { it.second == target.id && it.third == today })
        put("liked_today", likedToday)
        put("can_like", reason == null)
        put("reason", reason)
        put("left_today", leftToday.coerceAtLeast(0))
    }
}

private const val LIKES_PER_DAY = 20

private fun StubServer.birthday(me: Account): JsonObject {
    val b = social.birthdays[me.id]
    val today = social.birthdayToday(me.id)
    return buildJsonObject {
        put("birthday", b?.let { buildJsonObject { put("year", it["year"] ?: JsonNull); put("month", it["month"]!!); put("day", it["day"]!!) } } ?: JsonNull)
        put("show_year", b?.get("show_year") ?: JsonPrimitive(false))
        put("is_birthday_today", today)
        put("celebrate_today", today && social.celebrated[me.id] != social.today().year)
    }
}
