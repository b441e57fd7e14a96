// Stand-in for the KukeChat API host: settings and space (/users/me…, CCW binding and password change,
// /reports/me, /moderation/me, online count, the bookmarks of every chat; app releases are AppUpdates.kt's,
// birthdays Social.kt's, a message's bookmark Conversations.kt's). The CCW site
// is outside code: it is played plainly by [SettingsState.ccwSite] and [SettingsState.ccwComments],
// which only a test fills.
package ink.kuke.chat.stub

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlin.random.Random
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class CcwChallenge(val code: String, val expiresAt: Instant)

class StubReport(val id: Long, val reporterId: Long, val targetType: String, val reason: String, val description: String?) {
    var status = "pending"
    var reviewNote: String? = null
    var reviewedAt: String? = null
    var reconsiderText: String? = null
    var reconsiderStatus: String? = null
    val createdAt: String = Instant.now().toString()
}

class StubViolation(
    val id: Long, val userId: Long, val categoryLabel: String, val level: Int, val points: Int,
    val penaltyKind: String, val penaltyHours: Int?, val summary: String?, val createdAt: Instant,
) {
    var appealStatus = "none"
    var appealText: String? = null
}

class SettingsState(private val server: StubServer) {
    val challenges = HashMap<Long, CcwChallenge>()
    /** The outside CCW site: profile oid to (name, bio); a test writes a bio as the user would. */
    val ccwSite = LinkedHashMap<String, Pair<String, String>>()
    /** Comments posted on the CCW work that password changes name: (author oid, text). */
    val ccwComments = ArrayList<Pair<String, String>>()
    /** Pending password-change codes by user. */
    val passwordCodes = HashMap<Long, CcwChallenge>()
    val reports = LinkedHashMap<Long, StubReport>()
    val violations = LinkedHashMap<Long, StubViolation>()
    /** Bookmarked message ids by user, newest last. */

    fun report(reporter: Account, targetType: String, reason: String, description: String? = null) =
        StubReport(server.nextId(), reporter.id, targetType, reason, description).also { reports[it.id] = it }

    fun review(r: StubReport, status: String, note: String) {
        r.status = status; r.reviewNote = note; r.reviewedAt = server.now()
    }

    fun penalise(user: Account, label: String, level: Int, points: Int, kind: String, hours: Int?, summary: String?, at: Instant = Instant.now()) =
        StubViolation(server.nextId(), user.id, label, level, points, kind, hours, summary, at).also { violations[it.id] = it }

    fun code(): String = (1..8).map { "ABCDEFGHJKMNPQRSTUVWXYZ23456789"[Random.nextInt(31)] }.joinToString("")

    fun challenge(a: Account): CcwChallenge {
        val c = challenges[a.id]?.takeIf { it.expiresAt > Instant.now() } ?: CcwChallenge("KC-" + code(), Instant.now().plus(Duration.ofMinutes(30)))
        challenges[a.id] = c
        return c
    }

    fun challengeJson(a: Account) = buildJsonObject {
        val c = challenges[a.id]
        val bound = a.fields["ccw_student_oid"] != null
        put("status", when { bound -> "verified"; c == null || c.expiresAt <= Instant.now() -> "expired"; else -> "pending" })
        put("binding_code_public", c?.code)
        put("bind_url", "https://www.ccw.site/setting")
        put("expires_at", c?.expiresAt?.toString())
    }

    fun reportJson(r: StubReport) = buildJsonObject {
        put("id", r.id); put("target_type", r.targetType); put("reason", r.reason); put("description", r.description)
        put("status", r.status); put("review_note", r.reviewNote); put("reviewed_at", r.reviewedAt); put("created_at", r.createdAt)
        put("can_reconsider", r.status == "rejected" && r.reconsiderStatus == null); put("reconsider_status", r.reconsiderStatus)
    }

    fun active(v: StubViolation) = v.appealStatus != "accepted" && v.createdAt.plus(Duration.ofDays(30)) > Instant.now()

    fun ends(v: StubViolation) = v.penaltyHours?.let { v.createdAt.plus(Duration.ofHours(it.toLong())) }

    fun violationJson(v: StubViolation) = buildJsonObject {
        put("id", v.id); put("category_label", v.categoryLabel); put("level", v.level); put("points", v.points)
        put("source", "jury"); put("summary", v.summary); put("status", if (active(v)) "active" else "expired")
        put("penalty_kind", v.penaltyKind); put("penalty_ends_at", ends(v)?.toString())
        put("under_review", v.appealStatus == "pending"); put("appeal_status", v.appealStatus)
        put("can_appeal", v.appealStatus == "none" && v.createdAt.plus(Duration.ofDays(7)) > Instant.now())
        put("created_at", v.createdAt.toString()); put("expires_at", v.createdAt.plus(Duration.ofDays(30)).toString())
    }
}

val StubServer.settings: SettingsState get() = area { SettingsState(this) }

private val PRESENCE = setOf("online", "busy", "away", "dnd", "gaming", "creating", "custom")
private val POKE_ACTIONS = listOf("戳", "拍", "摸摸", "抱抱", "敲")
private val PROFILE_TEXT = mapOf(
    "profile_title" to 40, "profile_status" to 40, "profile_tagline" to 80, "profile_location" to 40,
    "profile_interests" to 120, "profile_layout" to 20, "profile_card_style" to 20, "profile_accent_color" to 7,
    "profile_cover_url" to 500,
)

fun StubServer.installSettings() {
    fun Call.profile(): JsonObject = buildJsonObject {
        me.json().forEach { (k, v) -> put(k, v) }
        put("account_type", "normal")
        server.accounts.lastSignIn[me.id]?.forEach { (k, v) -> put(k, v) }
    }
    handle("GET", "/users/me") { profile() }
    handle("PATCH", "/users/me") {
        body["nickname"]?.let {
            val nick = str("nickname")?.trim().orEmpty()
            if (nick.length !in 1..50) throw HttpError(422, "invalid_nickname", "昵称需要 1–50 个字")
            me.nickname = nick
        }
        body["avatar_url"]?.let { me.avatarUrl = str("avatar_url") }
        body["bio"]?.let {
            if (str("bio").orEmpty().length > 300) throw HttpError(422, "bio_too_long", "简介最多 300 字")
            me.bio = str("bio")
        }
        PROFILE_TEXT.forEach { (key, max) ->
            val v = body[key] ?: return@forEach
            if (str(key).orEmpty().length > max) throw HttpError(422, "too_long", "内容太长")
            me.fields[key] = v
        }
        body["poke_action"]?.let {
            if (str("poke_action") !in POKE_ACTIONS) throw HttpError(422, "invalid_poke_action", "没有这个动作")
            me.fields["poke_action"] = it
        }
        body["poke_suffix"]?.let {
            if (str("poke_suffix").orEmpty().length > 16) throw HttpError(422, "poke_suffix_too_long", "后缀最多 16 个字")
            me.fields["poke_suffix"] = it
        }
        profile()
    }
    handle("PATCH", "/users/me/presence") {
        val status = str("presence_status")
        if (status !in PRESENCE) throw HttpError(422, "invalid_presence", "没有这个状态")
        val text = str("presence_text")?.trim()?.ifEmpty { null }
        if (status == "custom" && text == null) throw HttpError(422, "presence_text_required", "自定义状态要写一句话")
        if ((text?.length ?: 0) > 40) throw HttpError(422, "presence_text_too_long", "状态最多 40 个字")
        me.fields["presence_status"] = JsonPrimitive(status)
        me.fields["presence_text"] = text?.let { JsonPrimitive(it) } ?: JsonNull
        profile()
    }
    handle("GET", "/users/poke-options") {
        buildJsonObject {
            put("actions", JsonArray(POKE_ACTIONS.map { JsonPrimitive(it) }))
            put("default_action", POKE_ACTIONS[0]); put("suffix_max_length", 16)
        }
    }
    handle("GET", "/users/online-count") {
        me
        buildJsonObject { put("online_count", server.accounts.byId.keys.count { server.connected(it) }) }
    }

    // ── CCW binding: the challenge code is found in a CCW profile's bio on the outside site ──
    handle("GET", "/ccw/binding/me") { server.settings.let { s -> if (me.fields["ccw_student_oid"] == null) s.challenge(me); s.challengeJson(me) } }
    handle("POST", "/ccw/binding/start") {
        server.settings.challenges.remove(me.id)
        server.settings.challenge(me)
        server.settings.challengeJson(me)
    }
    handle("POST", "/ccw/binding/check") {
        val s = server.settings
        val c = s.challenges[me.id]?.takeIf { it.expiresAt > Instant.now() }
        val found = c?.let { ch -> s.ccwSite.entries.firstOrNull { ch.code in it.value.second } }
        if (found != null && me.fields["ccw_student_oid"] == null) {
            if (server.accounts.byId.values.any { it.fields["ccw_student_oid"]?.jsonPrimitive?.contentOrNull == found.key }) {
                throw HttpError(409, "ccw_already_bound", "这个 CCW 账号已绑定了别的 KukeChat 账号")
            }
            me.fields["ccw_student_oid"] = JsonPrimitive(found.key)
            me.fields["ccw_name"] = JsonPrimitive(found.value.first)
            me.fields["ccw_bio"] = JsonPrimitive(found.value.second)
            me.fields["ccw_synced_at"] = JsonPrimitive(server.now())
            s.challenges.remove(me.id)
        }
        s.challengeJson(me)
    }
    handle("POST", "/ccw/binding/unbind") {
        if (me.fields["ccw_student_oid"] == null) throw HttpError(409, "ccw_not_bound", "没有绑定 CCW 账号")
        listOf("ccw_student_oid", "ccw_name", "ccw_bio", "ccw_synced_at").forEach { me.fields.remove(it) }
        buildJsonObject { put("ok", true) }
    }
    handle("POST", "/ccw/binding/sync_profile") {
        val oid = me.fields["ccw_student_oid"]?.jsonPrimitive?.contentOrNull ?: throw HttpError(409, "ccw_not_bound", "没有绑定 CCW 账号")
        val (name, bio) = server.settings.ccwSite[oid] ?: throw HttpError(502, "ccw_unavailable", "CCW 暂时连不上")
        me.nickname = name; me.bio = bio
        me.fields["ccw_name"] = JsonPrimitive(name); me.fields["ccw_bio"] = JsonPrimitive(bio)
        profile()
    }

    // ── password change: the code must appear in a comment by the bound CCW account ──
    handle("POST", "/auth/password/change/request") {
        if (me.fields["ccw_student_oid"] == null) throw HttpError(409, "ccw_not_bound", "修改密码需要先绑定 CCW 账号")
        val c = CcwChallenge(server.settings.code(), Instant.now().plus(Duration.ofMinutes(10)))
        server.settings.passwordCodes[me.id] = c
        buildJsonObject {
            put("verification_code", c.code); put("comment_url", "https://www.ccw.site/detail/kukechat-verify")
            put("expires_at", c.expiresAt.toString())
        }
    }
    handle("POST", "/auth/password/change/confirm") {
        val s = server.settings
        val c = s.passwordCodes[me.id]
        if (c == null || c.code != str("code") || c.expiresAt <= Instant.now()) throw HttpError(410, "code_expired", "验证码已失效，请重新申请")
        val password = str("new_password").orEmpty()
        if (password.length < 6) throw HttpError(422, "weak_password", "密码至少 6 位")
        val oid = me.fields["ccw_student_oid"]?.jsonPrimitive?.contentOrNull
        if (s.ccwComments.none { it.first == oid && c.code in it.second }) throw HttpError(404, "comment_not_found", "暂未检测到验证码评论")
        me.password = password
        s.passwordCodes.remove(me.id)
        buildJsonObject { put("ok", true) }
    }

    // ── reports I made, my penalties and appeals ──
    handle("GET", "/reports/me") {
        JsonArray(server.settings.reports.values.filter { it.reporterId == me.id }.reversed().map { server.settings.reportJson(it) })
    }
    handle("POST", "/reports/me/{id}/reconsider") {
        val r = server.settings.reports[longParam("id")]?.takeIf { it.reporterId == me.id } ?: throw HttpError(404, "report_not_found", "没有这条举报")
        val text = str("text")?.trim().orEmpty()
        if (text.length !in 10..500) throw HttpError(422, "invalid_text", "理由需要 10–500 字")
        if (r.status != "rejected" || r.reconsiderStatus != null) throw HttpError(409, "not_reconsiderable", "这个案件不能再申请复议")
        r.reconsiderText = text; r.reconsiderStatus = "pending"
        server.settings.reportJson(r)
    }
    handle("GET", "/moderation/me") {
        val s = server.settings
        val mine = s.violations.values.filter { it.userId == me.id }.sortedByDescending { it.createdAt }
        val now = Instant.now()
        val muted = mine.filter { s.active(it) && it.penaltyKind == "mute" }.mapNotNull { s.ends(it) }.filter { it > now }.maxOrNull()
        val points = mine.filter { s.active(it) }.sumOf { it.points }
        buildJsonObject {
            put("points", points); put("point_window_days", 30)
            put("muted_until", muted?.toString())
            put("next_threshold", listOf(3, 6, 12).firstOrNull { it > points })
            put("next_penalty", when { points < 3 -> "mute:24"; points < 6 -> "mute:72"; points < 12 -> "ban:168"; else -> null })
            put("violations", JsonArray(mine.map { s.violationJson(it) }))
        }
    }
    handle("POST", "/moderation/me/violations/{id}/appeal") {
        val s = server.settings
        val v = s.violations[longParam("id")]?.takeIf { it.userId == me.id } ?: throw HttpError(404, "violation_not_found", "没有这条处罚")
        val text = str("text")?.trim().orEmpty()
        if (text.length !in 5..2000) throw HttpError(422, "invalid_text", "理由需要 5–2000 字")
        if (s.violationJson(v)["can_appeal"]?.jsonPrimitive?.booleanOrNull != true) throw HttpError(409, "not_appealable", "这条处罚已经不能申诉")
        v.appealStatus = "pending"; v.appealText = text
        s.violationJson(v)
    }

    // ── bookmarks ──
    handle("GET", "/conversations/bookmarks/all") {
        val messages = server.conversations.byId.values.filter { me.id in it.members }
            .flatMap { c -> c.messages.filter { me.id in it.bookmarkedBy && it.recalledAt == null } }
        JsonArray(messages.sortedByDescending { it.id }.map { server.conversations.messageJson(it, me.id) })
    }
}
