// Stand-in for the KukeChat API host: jury (/jury/..., /moderation/rules). It keeps jurors and their
// terms, cases whose ballots settle them by the jury's consensus rule, opinions, senior panels and
// appeal reviews, the public bulletin, points and ranking, the proposal hall and precedents.
// Cases come from reports ([Jury.reportMessage] on a message really sent, or [Jury.openCase]);
// only a test's own call makes someone a juror ([Jury.appoint]) or files an appeal ([Jury.appeal]).
package ink.kuke.chat.stub

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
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

/**
 * Keeps all jury state in in-memory maps on one instance, created lazily per server, and serves it
 * through the handlers that `init` stores in `routes`, which `installJury` looks up on the current
 * instance for each request. A case opens at stage "jury" through `openCase` or `reportMessage`;
 * `/jury/cases/next` checks the caller's limits, moves cases past the timeout to "panel" and
 * reserves a case, and each `vote` runs `settleIfAgreed`, which either closes the case, leaves it
 * open or sends it to the senior panel. Panel votes either close the case the same way or pass it
 * to "admin". Closing a case awards points, may promote a juror and pushes an event to every
 * voter. A settled case can then be appealed with `appeal`, and senior votes in `appealVote` may
 * change its verdict and take back points. Every time-based state, such as desk reservations, the
 * daily limits, hall voting and the public bulletin, is checked against the wall clock through
 * `Instant.now()`.
 */
private val DECISIVE = listOf("none", "l1", "l2", "l3")
private val NOT_SURE = listOf("abstain", "need_context")
private val CATEGORIES = listOf("spam" to ("广告引流" to 1), "abuse" to ("辱骂攻击" to 2), "porn" to ("色情低俗" to 3), "fraud" to ("诈骗" to 3))
private val POINT_LABELS = mapOf(
    "daily_first" to "今日首票", "vote_agreed" to "判断与结论一致", "vote_disagreed" to "参与了已定案的评审",
    "panel_agreed" to "合议与结论一致", "panel_disagreed" to "参与了已定案的合议", "review_vote" to "参与复审",
    "overturn_adjust" to "案件改判后调整",
)

class JuryPoint(val kind: String, val points: Int, val caseId: Long?, val at: Instant)

class Juror(val userId: Long) {
    var status = "none"
    var tier = "trainee"
    var termEndsAt: Instant? = null
    var badgeVisible = true
    var reviewNote: String? = null
    val points = ArrayList<JuryPoint>()
    val total: Int get() = points.sumOf { it.points }
}

class JuryBallot(val userId: Long, val vote: String, val note: String?, val at: Instant)

class JuryOpinion(val id: Long, val caseId: Long, val authorId: Long, val parentId: Long?, val content: String, val isNote: Boolean, val at: Instant) {
    var state = "visible"
    val likes = LinkedHashSet<Long>()
    val reports = HashSet<Long>()
}

class JuryCaseState(
    val id: Long, val kind: String, val reasons: Map<String, Int>, val messages: JsonArray, val post: JsonObject?,
    val category: String?, val origin: String, val parties: Set<Long>, val openedAt: Instant,
) {
    val ballots = LinkedHashMap<Long, JuryBallot>()
    val panel = LinkedHashMap<Long, JuryBallot>()
    val assigned = HashMap<Long, Instant>()
    var stage = "jury"
    var panelReason: String? = null
    /** The settled vote (none, l1…l3); its outcome and level follow from it. */
    var vote: String? = null
    var source: String? = null
    var closedAt: Instant? = null
    var overturned = false
    var overturnNote: String? = null
    val cast: List<JuryBallot> get() = ballots.values.filter { it.vote != "recuse" }
    val outcome: String? get() = vote?.let { if (it == "none") "clean" else "violation" }
    val level: Int? get() = vote?.takeIf { it != "none" }?.drop(1)?.toInt()
}

class JuryPrecedent(val id: Long, val case: JuryCaseState, val authorId: Long, var title: String, var summary: String, val at: Instant)

class JuryAppeal(val id: Long, val case: JuryCaseState, val type: String, val text: String, val at: Instant) {
    val votes = LinkedHashMap<Long, JuryBallot>()
    var outcome: String? = null
    var settledAt: Instant? = null
}

class HallPostState(val id: Long, val kind: String, val authorId: Long, var title: String, var content: String, val at: Instant) {
    val votes = LinkedHashMap<Long, String>()
    val reporters = HashSet<Long>()
}

class HallCommentState(val id: Long, val postId: Long, val authorId: Long, val parentId: Long?, val content: String, val at: Instant) {
    val reporters = HashSet<Long>()
}

val StubServer.jury: Jury get() = area { Jury(this) }

class Jury(private val server: StubServer) {
    // The jury's rules, as /jury/config tells the app; a test may narrow one to reach a state.
    var seats = 5
    var quick = 3
    var full = 4
    var dailyVotes = 30
    var termDays = 30L
    var recuseDaily = 3
    var practiceDaily = 20
    val minLevel = 3
    val ttlHours = 24L
    val timeoutHours = 72L
    val publishDelayHours = 72L
    val panelSeats = 3
    val panelConsensus = 2
    val hallQuorum = 3
    val hallVoteDays = 7L
    val hallPostsPerDay = 3

    val jurors = HashMap<Long, Juror>()
    val cases = LinkedHashMap<Long, JuryCaseState>()
    val opinions = LinkedHashMap<Long, JuryOpinion>()
    val precedents = LinkedHashMap<Long, JuryPrecedent>()
    val appeals = LinkedHashMap<Long, JuryAppeal>()
    val posts = LinkedHashMap<Long, HallPostState>()
    val comments = LinkedHashMap<Long, HallCommentState>()
    /** Practice answers: user → case → (correct, when). */
    val practice = HashMap<Long, LinkedHashMap<Long, Pair<Boolean, Instant>>>()

    private fun now() = Instant.now()
    private fun account(id: Long) = server.accounts.byId[id]
    private fun userJson(id: Long): JsonElement = account(id)?.json() ?: JsonNull

    // ── membership ──

    fun eligible(a: Account) = a.level >= minLevel

    /** The juror record of [a]; an ended term renews while [a] is still eligible, else it lapses. */
    fun juror(a: Account): Juror = jurors.getOrPut(a.id) { Juror(a.id) }.also { j ->
        val end = j.termEndsAt
        if (j.status == "active" && end != null && end < now()) {
            if (eligible(a)) j.termEndsAt = end.plus(Duration.ofDays(termDays)) else { j.status = "expired"; badge(a) }
        }
    }

    /** The admin's approval (or appointment): [a] becomes an active juror of [tier] for one term. */
    fun appoint(a: Account, tier: String = "trainee") = synchronized(server) {
        juror(a).apply { status = "active"; this.tier = tier; termEndsAt = now().plus(Duration.ofDays(termDays)) }.also { badge(a) }
    }

    private fun badge(a: Account) {
        val j = jurors[a.id]
        if (j != null && j.badgeVisible && j.status == "active") a.fields["jury_badge"] = JsonPrimitive(j.tier)
        else a.fields.remove("jury_badge")
    }

    private fun requireJuror(a: Account): Juror =
        juror(a).takeIf { it.status == "active" } ?: throw HttpError(403, "not_juror", "只有在任的风纪委员能做这件事")

    private fun requireSenior(a: Account): Juror =
        requireJuror(a).takeIf { it.tier == "senior" } ?: throw HttpError(403, "not_senior", "资深委员才能参与")

    private fun ballotsOf(uid: Long) = cases.values.mapNotNull { c -> c.ballots[uid]?.let { c to it } }

    /** The times of [uid]'s votes (or recusals) in the last 24 hours, oldest first. */
    private fun window(uid: Long, recuse: Boolean): List<Instant> {
        val since = now().minus(Duration.ofHours(24))
        return ballotsOf(uid).map { it.second }.filter { (it.vote == "recuse") == recuse && it.at > since }.map { it.at }.sorted()
    }

    /** Too many unsure votes among the last ten pause new cases for 12 hours after the latest. */
    private fun cooldownUntil(uid: Long): Instant? {
        val last = ballotsOf(uid).map { it.second }.filter { it.vote != "recuse" }.sortedBy { it.at }.takeLast(10)
        if (last.count { it.vote in NOT_SURE } < 6) return null
        return last.last { it.vote in NOT_SURE }.at.plus(Duration.ofHours(12)).takeIf { it > now() }
    }

    private fun gate(a: Account, recuse: Boolean) {
        requireJuror(a)
        cooldownUntil(a.id)?.let { throw HttpError(403, "jury_cooldown", "近期弃权偏多，暂时不发新案件", obj("until", it)) }
        val used = window(a.id, recuse)
        if (used.size >= if (recuse) recuseDaily else dailyVotes) {
            throw HttpError(
                429, if (recuse) "recuse_limit" else "jury_daily_limit",
                if (recuse) "今天的回避次数用完了" else "24 小时内的评审额度用完了",
                obj("resets_at", used.first().plus(Duration.ofHours(24))),
            )
        }
    }

    private class Stats(val total: Int, val settled: Int, val agreed: Int, val unsure: Int) {
        val rate: Double? get() = if (settled == 0) null else agreed.toDouble() / settled
    }

    private fun stats(uid: Long): Stats {
        val mine = ballotsOf(uid).filter { it.second.vote != "recuse" }
        val settled = mine.filter { it.first.vote != null && it.second.vote in DECISIVE }
        return Stats(mine.size, settled.size, settled.count { it.first.vote == it.second.vote }, mine.count { it.second.vote in NOT_SURE })
    }

    /** The next tier and what it takes: settled votes and agreement with the verdicts. */
    private fun progress(j: Juror): Pair<String, List<Triple<String, Double?, Double>>>? {
        val next = when (j.tier) { "trainee" -> "regular"; "regular" -> "senior"; else -> return null }
        val s = stats(j.userId)
        val (n, rate) = if (next == "regular") 20.0 to 0.7 else 100.0 to 0.8
        return next to listOf(Triple("votes_settled", s.settled.toDouble(), n), Triple("agreement_rate", s.rate, rate))
    }

    private fun promote(uid: Long) {
        val j = jurors[uid] ?: return
        val (next, reqs) = progress(j) ?: return
        if (j.status == "active" && reqs.all { (_, cur, target) -> cur != null && cur >= target }) {
            j.tier = next
            account(uid)?.let(::badge)
        }
    }

    fun status(a: Account): JsonObject {
        val j = juror(a)
        val s = stats(a.id)
        val votes = window(a.id, false)
        val recusals = window(a.id, true)
        val ever = j.status != "none" && j.status != "applied" && j.status != "rejected"
        return buildJsonObject {
            put("status", j.status)
            put("eligible", eligible(a))
            put("requirements", JsonArray(listOf(buildJsonObject {
                put("key", "account_level"); put("ok", eligible(a))
                put("text", "账号等级达到 $minLevel 级"); put("detail", "现在是 ${a.level} 级")
            })))
            put("term_ends_at", j.termEndsAt?.toString())
            put("review_note", j.reviewNote)
            put("stats", buildJsonObject {
                put("votes_total", s.total); put("votes_settled", s.settled); put("votes_agreed", s.agreed); put("agreement_rate", s.rate)
            })
            put("daily_limit", dailyVotes)
            put("voted_today", votes.size)
            if (votes.size >= dailyVotes) put("daily_resets_at", votes.first().plus(Duration.ofHours(24)).toString())
            if (recusals.size >= recuseDaily) put("recuse_resets_at", recusals.first().plus(Duration.ofHours(24)).toString())
            put("recuse_left_today", (recuseDaily - recusals.size).coerceAtLeast(0))
            if (ever) put("tier", j.tier)
            if (j.status == "active") put("available_cases", cases.values.count { open(it, a.id) })
            if (j.status == "active" && j.tier == "senior") put("senior", buildJsonObject {
                put("panel", cases.values.count { panelOpen(it, a.id) }); put("appeals", appeals.values.count { appealOpen(it, a.id) })
            })
            put("points", j.total)
            if (ever) progress(j)?.let { (next, reqs) ->
                put("tier_progress", buildJsonObject {
                    put("next_tier", next)
                    put("requirements", JsonArray(reqs.map { (key, cur, target) ->
                        buildJsonObject {
                            put("key", key); put("label", if (key == "votes_settled") "已定案的评审" else "一致率")
                            put("current", cur); put("target", target); put("ok", cur != null && cur >= target)
                        }
                    }))
                })
            }
            put("badge_visible", j.badgeVisible)
            put("cooldown_until", cooldownUntil(a.id)?.toString())
        }
    }

    // ── cases ──

    fun openCase(
        kind: String, reasons: Map<String, Int>, messages: JsonArray = JsonArray(emptyList()), post: JsonObject? = null,
        category: String? = null, parties: Set<Long> = emptySet(), origin: String = "report",
    ): JuryCaseState = synchronized(server) {
        JuryCaseState(server.nextId(), kind, reasons, messages, post, category, origin, parties, now()).also { cases[it.id] = it }
    }

    /** A report on [message], sent in [conv]: the case holds it and the messages around it, speakers by letter. */
    fun reportMessage(conv: Conv, message: StubMessage, reporter: Account, reason: String, category: String? = null): JuryCaseState {
        val at = conv.messages.indexOf(message)
        val near = conv.messages.subList((at - 6).coerceAtLeast(0), (at + 7).coerceAtMost(conv.messages.size))
        val speakers = near.map { it.senderId }.distinct()
        val messages = JsonArray(near.map { m ->
            buildJsonObject {
                put("speaker", ('A' + speakers.indexOf(m.senderId)).toString())
                put("is_target", m.id == message.id)
                put("type", m.type); put("content", m.content); put("created_at", m.createdAt)
                put("offset", conv.messages.indexOf(m) - at)
            }
        })
        return openCase("message", mapOf(reason to 1), messages, null, category, setOf(reporter.id, message.senderId))
    }

    /** Whether [uid] may be handed [c] on the desk now. */
    private fun open(c: JuryCaseState, uid: Long): Boolean {
        if (c.stage != "jury" || uid in c.ballots || uid in c.parties) return false
        if (c.assigned[uid]?.let { it.plus(Duration.ofHours(ttlHours)) > now() } == true) return true
        val held = c.assigned.count { (u, at) -> u != uid && u !in c.ballots && at.plus(Duration.ofHours(ttlHours)) > now() }
        return c.cast.size + held < seats
    }

    /** Cases that waited longer than the timeout go up to the senior panel. */
    private fun sweep() = cases.values.filter { it.stage == "jury" && it.openedAt.plus(Duration.ofHours(timeoutHours)) < now() }
        .forEach { it.stage = "panel"; it.panelReason = "timeout" }

    private fun case(id: Long) = cases[id] ?: throw HttpError(404, "case_not_found", "没有这个案件")

    private fun viewable(c: JuryCaseState, uid: Long) =
        c.ballots[uid]?.vote?.let { it != "recuse" } ?: (uid in c.panel || uid in c.assigned)

    /** A vote on the desk: checked like the app expects, then the case settles when its ballots say so. */
    fun vote(a: Account, c: JuryCaseState, vote: String, note: String?): JsonObject = synchronized(server) {
        if (vote != "recuse" && vote !in DECISIVE && vote !in NOT_SURE) throw HttpError(422, "invalid_vote", "没有这个选项")
        gate(a, vote == "recuse")
        if (a.id in c.ballots) throw HttpError(409, "already_voted", "这个案件你已经投过了")
        if (c.stage != "jury") throw HttpError(409, "case_closed", "这个案件已经不在评审中")
        if (!open(c, a.id)) throw HttpError(403, "case_unavailable", "这个案件没有分给你")
        val j = juror(a)
        val mark = j.points.size
        val today = LocalDate.now(ZoneId.systemDefault())
        val first = vote != "recuse" && ballotsOf(a.id).none { (_, b) -> b.vote != "recuse" && b.at.atZone(ZoneId.systemDefault()).toLocalDate() == today }
        c.ballots[a.id] = JuryBallot(a.id, vote, note?.takeIf { vote != "recuse" && it.isNotBlank() }, now())
        c.assigned.remove(a.id)
        if (first) award(a.id, "daily_first", 1, c.id)
        if (vote != "recuse" && !note.isNullOrBlank()) addOpinion(c, a, null, note, true)
        val settled = vote != "recuse" && settleIfAgreed(c)
        buildJsonObject {
            put("case_id", c.id); put("settled", settled)
            if (vote != "recuse") put("case", caseJson(c, a))
            reward(j, mark)?.let { put("reward", it) }
        }
    }

    /** Unanimous with at least [quick] votes, or [full] alike once [seats] votes are in; else the panel takes it. */
    private fun settleIfAgreed(c: JuryCaseState): Boolean {
        val cast = c.cast
        if (cast.size >= quick && cast.all { it.vote == cast[0].vote } && cast[0].vote in DECISIVE) {
            settle(c, cast[0].vote, "jury"); return true
        }
        if (cast.size < seats) return false
        val top = cast.filter { it.vote in DECISIVE }.groupingBy { it.vote }.eachCount().maxByOrNull { it.value }
        if (top != null && top.value >= full) { settle(c, top.key, "jury"); return true }
        c.stage = "panel"
        c.panelReason = if (cast.count { it.vote == "need_context" } * 2 > cast.size) "need_context" else "no_consensus"
        return false
    }

    private fun settle(c: JuryCaseState, vote: String, source: String) {
        c.vote = vote; c.source = source; c.stage = "closed"; c.closedAt = now()
        c.ballots.values.filter { it.vote in DECISIVE }.forEach {
            award(it.userId, if (it.vote == vote) "vote_agreed" else "vote_disagreed", if (it.vote == vote) 3 else 1, c.id)
        }
        c.panel.values.filter { it.vote in DECISIVE }.forEach {
            award(it.userId, if (it.vote == vote) "panel_agreed" else "panel_disagreed", if (it.vote == vote) 3 else 1, c.id)
        }
        (c.ballots.keys + c.panel.keys).forEach { uid ->
            promote(uid)
            server.push(uid, "jury.case.settled", buildJsonObject { put("case_id", c.id); put("outcome", c.outcome) })
        }
    }

    private fun award(uid: Long, kind: String, points: Int, caseId: Long?) {
        jurors.getOrPut(uid) { Juror(uid) }.points += JuryPoint(kind, points, caseId, now())
    }

    private fun reward(j: Juror, mark: Int): JsonObject? {
        val items = j.points.drop(mark).takeIf { it.isNotEmpty() } ?: return null
        return buildJsonObject {
            put("points", items.sumOf { it.points }); put("total", j.total)
            put("items", JsonArray(items.map { buildJsonObject { put("kind", it.kind); put("points", it.points); put("label", POINT_LABELS[it.kind]) } }))
        }
    }

    private fun alias(c: JuryCaseState, uid: Long) = "委员 " + ('A' + (c.ballots.keys + c.panel.keys).indexOf(uid).coerceAtLeast(0))

    private fun reasonsJson(c: JuryCaseState) =
        JsonArray(c.reasons.map { (r, n) -> buildJsonObject { put("reason", r); put("count", n) } })

    private fun tally(c: JuryCaseState) = buildJsonObject {
        (DECISIVE + NOT_SURE).forEach { v -> put(v, c.cast.count { it.vote == v }) }
    }

    private fun categoryLabel(key: String?) = CATEGORIES.firstOrNull { it.first == key }?.second?.first

    private fun published(c: JuryCaseState) = c.closedAt?.let { it.plus(Duration.ofHours(publishDelayHours)) <= now() } == true &&
        appeals.values.none { it.case == c && it.outcome == null }

    private fun agreed(c: JuryCaseState, vote: String) = if (c.vote != null && vote in DECISIVE) vote == c.vote else null

    private fun caseJson(c: JuryCaseState, a: Account): JsonObject = buildJsonObject {
        put("case_id", c.id); put("kind", c.kind); put("reasons", reasonsJson(c)); put("report_count", c.reasons.values.sum())
        put("messages", c.messages); c.post?.let { put("post", it) }
        c.assigned[a.id]?.let { put("assigned_at", it.toString()); put("expires_at", it.plus(Duration.ofHours(ttlHours)).toString()) }
        put("suggested_category", c.category); put("case_origin", c.origin)
        c.ballots[a.id]?.let { b ->
            put("my_vote", buildJsonObject {
                put("vote", b.vote); put("alias", alias(c, a.id)); put("voted_at", b.at.toString()); put("note", b.note)
                put("agreed", agreed(c, b.vote)); put("points", jurors[a.id]?.points?.filter { it.caseId == c.id }?.sumOf { it.points } ?: 0)
            })
        }
        put("stage", c.stage); put("votes_cast", c.cast.count { it.vote in DECISIVE })
        if (c.vote != null) {
            put("tally", tally(c))
            put("verdict", buildJsonObject {
                put("outcome", c.outcome); put("source", c.source); put("category", c.category); put("category_label", categoryLabel(c.category))
                put("level", c.level); put("closed_at", c.closedAt?.toString()); put("hours", hours(c))
                put("overturned", c.overturned); put("overturn_note", c.overturnNote)
            })
        }
        put("opinion_count", opinions.values.count { it.caseId == c.id && it.state == "visible" })
        if (published(c)) put("public_case_id", c.id)
        val p = precedents.values.firstOrNull { it.case == c }
        p?.let { put("precedent", buildJsonObject { put("id", it.id); put("title", it.title); put("mine", it.authorId == a.id) }) }
        put("can_mark_precedent", p == null && c.vote != null && !c.overturned && jurors[a.id]?.let { it.status == "active" && it.tier == "senior" } == true)
    }

    private fun hours(c: JuryCaseState) = c.closedAt?.let { Duration.between(c.openedAt, it).toMinutes() / 60.0 }

    // ── opinions ──

    private fun participant(c: JuryCaseState, uid: Long) = c.ballots[uid]?.vote?.let { it != "recuse" } ?: (uid in c.panel)

    private fun addOpinion(c: JuryCaseState, a: Account, parentId: Long?, content: String, isNote: Boolean): JuryOpinion {
        val o = JuryOpinion(server.nextId(), c.id, a.id, parentId, content, isNote, now())
        opinions[o.id] = o
        notify(c, a.id, "jury.opinion.created", o)
        return o
    }

    private fun notify(c: JuryCaseState, except: Long, type: String, o: JuryOpinion) =
        (c.ballots.keys + c.panel.keys).filter { it != except }.forEach {
            server.push(it, type, buildJsonObject { put("case_id", c.id); put("opinion_id", o.id) })
        }

    private fun opinionJson(o: JuryOpinion, a: Account, withReplies: Boolean): JsonObject {
        val c = cases.getValue(o.caseId)
        return buildJsonObject {
            put("id", o.id); put("parent_id", o.parentId); put("alias", alias(c, o.authorId)); put("tier", jurors[o.authorId]?.tier)
            if (c.vote != null) put("vote", (c.ballots[o.authorId] ?: c.panel[o.authorId])?.vote)
            if (o.state == "visible") put("content", o.content)
            put("state", o.state); put("is_note", o.isNote); put("mine", o.authorId == a.id)
            put("like_count", o.likes.size); put("liked", a.id in o.likes); put("created_at", o.at.toString())
            o.parentId?.let { opinions[it] }?.let { put("reply_to_alias", alias(c, it.authorId)) }
            if (withReplies) put("replies", JsonArray(opinions.values.filter { it.parentId == o.id }.map { opinionJson(it, a, false) }))
        }
    }

    private fun caseOpinions(c: JuryCaseState, a: Account) =
        JsonArray(opinions.values.filter { it.caseId == c.id && it.parentId == null }.map { opinionJson(it, a, true) })

    private fun opinion(call: Call): Pair<JuryOpinion, JuryCaseState> {
        val o = opinions[call.longParam("id")] ?: throw HttpError(404, "opinion_not_found", "这条观点不存在")
        val c = cases.getValue(o.caseId)
        if (!participant(c, call.me.id)) throw HttpError(403, "not_participant", "投过票的委员才能参与讨论")
        return o to c
    }

    // ── appeals ──

    /** The penalised user's appeal (or, on a clean verdict, the reporter's reconsider request) on a settled case. */
    fun appeal(c: JuryCaseState, text: String): JuryAppeal = synchronized(server) {
        require(c.vote != null) { "only a settled case is appealed" }
        JuryAppeal(server.nextId(), c, if (c.outcome == "clean") "reconsider" else "appeal", text, now()).also { appeals[it.id] = it }
    }

    private fun appealOpen(r: JuryAppeal, uid: Long) = r.outcome == null && uid !in r.votes && uid !in r.case.ballots &&
        uid !in r.case.panel && uid !in r.case.parties

    private fun penalty(level: Int?) = buildJsonObject {
        when (level) {
            null -> put("kind", "none")
            1 -> put("kind", "warning")
            else -> { put("kind", if (level == 2) "mute" else "ban"); put("hours", if (level == 2) 24 else 72) }
        }
    }

    private fun reviewJson(r: JuryAppeal, a: Account) = buildJsonObject {
        val c = r.case
        put("review_id", r.id); put("type", r.type); put("kind", c.kind); put("source", c.source)
        put("category", c.category); put("category_label", categoryLabel(c.category)); put("level", c.level); put("penalty", penalty(c.level))
        put("messages", c.messages); c.post?.let { put("post", it) }
        put("origin", buildJsonObject { put("tally", tally(c)); put("opinions", caseOpinions(c, a)) })
        if (r.type == "appeal") { put("appeal_text", r.text); put("appealed_at", r.at.toString()) } else {
            put("verdict", buildJsonObject { put("outcome", c.outcome); put("source", c.source); put("closed_at", c.closedAt?.toString()) })
            put("reconsider_text", r.text); put("requested_at", r.at.toString())
        }
        put("expires_at", r.at.plus(Duration.ofHours(timeoutHours)).toString()); put("seats", panelSeats); put("votes_cast", r.votes.size)
    }

    /** A senior's vote on an appeal review; [panelConsensus] alike settle it. */
    fun appealVote(a: Account, r: JuryAppeal, vote: String, note: String?, level: Int?): JsonObject = synchronized(server) {
        val j = requireSenior(a)
        if (vote !in (if (r.type == "reconsider") listOf("uphold", "overturn") else listOf("uphold", "reduce", "revoke"))) {
            throw HttpError(422, "invalid_vote", "没有这个选项")
        }
        if (!appealOpen(r, a.id)) throw HttpError(409, "review_unavailable", "这个复审不在等你")
        val mark = j.points.size
        r.votes[a.id] = JuryBallot(a.id, vote, note, now())
        award(a.id, "review_vote", 1, r.case.id)
        val top = r.votes.values.groupingBy { it.vote }.eachCount().maxByOrNull { it.value }!!
        if (top.value >= panelConsensus) settleAppeal(r, top.key, level)
        buildJsonObject {
            put("review_id", r.id); put("settled", r.outcome != null); put("outcome", r.outcome)
            reward(j, mark)?.let { put("reward", it) }
        }
    }

    /** An appeal settles when [panelConsensus] seniors agree; revoking or overturning changes the verdict. */
    private fun settleAppeal(r: JuryAppeal, vote: String, level: Int?) {
        r.outcome = vote; r.settledAt = now()
        val c = r.case
        val before = c.vote ?: return
        when (vote) {
            "revoke" -> { c.overturned = true; c.overturnNote = "复审撤销了处罚" }
            "reduce" -> { c.vote = "l" + ((c.level ?: 1) - 1).coerceAtLeast(1); c.overturned = true; c.overturnNote = "复审减轻了处罚" }
            "overturn" -> { c.vote = "l" + (level ?: 1).coerceIn(1, 3); c.overturned = true; c.overturnNote = "复议改判为违规" }
        }
        if (vote == "revoke" || vote == "overturn") {
            c.ballots.values.filter { it.vote == before }.forEach { award(it.userId, "overturn_adjust", -3, c.id) }
        }
    }

    // ── hall ──

    private fun hallStatus(p: HallPostState): String {
        if (p.kind != "proposal" || p.at.plus(Duration.ofDays(hallVoteDays)) > now()) return "open"
        val yes = p.votes.values.count { it == "yes" }
        return if (p.votes.size >= hallQuorum && yes * 3 >= p.votes.size * 2) "passed" else "rejected"
    }

    private fun postJson(p: HallPostState, a: Account) = buildJsonObject {
        val juror = juror(a).status == "active"
        val status = hallStatus(p)
        val mine = p.authorId == a.id
        put("id", p.id); put("kind", p.kind); put("title", p.title)
        if (p.reporters.size < 3) put("content", p.content)
        put("status", status); put("author", userJson(p.authorId)); put("author_tier", jurors[p.authorId]?.tier)
        if (p.kind == "proposal") put("vote", buildJsonObject {
            put("yes", p.votes.values.count { it == "yes" }); put("no", p.votes.values.count { it == "no" })
            put("ends_at", p.at.plus(Duration.ofDays(hallVoteDays)).toString()); put("my_vote", p.votes[a.id])
            put("can_vote", juror && status == "open"); put("quorum", hallQuorum)
        })
        put("comment_count", comments.values.count { it.postId == p.id })
        put("can_comment", juror && status == "open"); put("created_at", p.at.toString())
        put("state", if (p.reporters.size < 3) "visible" else "hidden")
        put("mine", mine); put("can_edit", mine && (p.kind != "proposal" || p.votes.isEmpty())); put("can_delete", mine)
        put("reported", a.id in p.reporters)
    }

    private fun commentJson(m: HallCommentState, a: Account) = buildJsonObject {
        put("id", m.id)
        if (m.reporters.size < 3) put("content", m.content)
        put("author", userJson(m.authorId)); put("author_tier", jurors[m.authorId]?.tier); put("created_at", m.at.toString())
        put("parent_id", m.parentId); put("state", if (m.reporters.size < 3) "visible" else "hidden")
        put("mine", m.authorId == a.id); put("reported", a.id in m.reporters)
        m.parentId?.let { comments[it] }?.let { put("reply_to", userJson(it.authorId)) }
    }

    private fun post(call: Call) = posts[call.longParam("id")] ?: throw HttpError(404, "post_not_found", "帖子不存在")

    private fun checkText(text: String?, max: Int, what: String): String {
        val t = text?.trim().orEmpty()
        if (t.isEmpty() || t.length > max) throw HttpError(422, "invalid_text", "${what}需要 1–$max 个字")
        return t
    }

    // ── precedents ──

    private fun precedentJson(p: JuryPrecedent, a: Account) = buildJsonObject {
        val c = p.case
        put("id", p.id); put("case_id", c.id); put("title", p.title); put("summary", p.summary); put("kind", c.kind)
        put("outcome", c.outcome); put("category", c.category); put("category_label", categoryLabel(c.category)); put("level", c.level)
        put("by", "senior"); put("mine", p.authorId == a.id); put("created_at", p.at.toString())
    }

    private fun precedentText(call: Call): Pair<String, String> {
        val title = call.str("title")?.trim().orEmpty()
        val summary = call.str("summary")?.trim().orEmpty()
        if (title.length !in 4..60 || summary.length !in 20..1000) throw HttpError(422, "invalid_precedent", "标题需要 4–60 个字，要旨需要 20–1000 个字")
        return title to summary
    }

    private fun precedent(call: Call) = precedents[call.longParam("id")] ?: throw HttpError(404, "precedent_not_found", "这个判例不存在")

    /** What of a settled case the public may read: the text of a violating post, else why not. */
    private fun publicContent(c: JuryCaseState, out: (String, JsonElement) -> Unit) {
        val reason = when {
            c.overturned -> "overturned"
            c.outcome == "clean" -> "clean"
            c.kind != "post" -> "group_message"
            else -> null
        }
        if (reason != null) out("content_hidden_reason", JsonPrimitive(reason)) else c.post?.let { p ->
            out("content", buildJsonObject {
                put("text", p["content"] ?: JsonNull)
                put("image_count", (p["image_urls"] as? JsonArray)?.size ?: 0); put("created_at", p["created_at"] ?: JsonNull)
            })
        }
    }

    private fun publicJson(c: JuryCaseState) = buildJsonObject {
        put("case_id", c.id); put("kind", c.kind); put("reasons", reasonsJson(c)); put("report_count", c.reasons.values.sum())
        put("outcome", c.outcome); put("category", c.category); put("category_label", categoryLabel(c.category)); put("level", c.level)
        put("source", c.source); put("tally", tally(c)); put("votes", c.cast.count { it.vote in DECISIVE })
        put("closed_at", c.closedAt?.toString()); put("hours", hours(c)); put("overturned", c.overturned); put("overturn_note", c.overturnNote)
        put("has_content", !c.overturned && c.outcome == "violation" && c.kind == "post"); put("case_origin", c.origin)
        put("precedent_id", precedents.values.firstOrNull { it.case == c }?.id)
        publicContent(c) { k, v -> put(k, v) }
    }

    // ── panel ──

    private fun panelOpen(c: JuryCaseState, uid: Long) = c.stage == "panel" && uid !in c.panel && uid !in c.ballots &&
        uid !in c.parties && c.panel.values.count { it.vote != "recuse" } < panelSeats

    private fun panelJson(c: JuryCaseState, a: Account) = buildJsonObject {
        put("case_id", c.id); put("kind", c.kind); put("reasons", reasonsJson(c)); put("report_count", c.reasons.values.sum())
        put("messages", c.messages); c.post?.let { put("post", it) }
        put("suggested_category", c.category); put("case_origin", c.origin)
        put("origin", buildJsonObject { put("reason", c.panelReason); put("tally", tally(c)); put("opinions", caseOpinions(c, a)) })
        put("panel", buildJsonObject { put("seats", panelSeats); put("votes_cast", c.panel.values.count { it.vote in DECISIVE }) })
    }

    private fun periodStart(period: String?): Instant? = when (period) {
        "week" -> now().minus(Duration.ofDays(7))
        "month" -> now().minus(Duration.ofDays(30))
        else -> null
    }

    fun config() = buildJsonObject {
        put("capabilities", JsonArray(listOf("panel", "practice", "precedents", "tiers", "points", "achievements", "badge", "leaderboard").map(::JsonPrimitive)))
        put("votes", JsonArray(listOf(
            Triple("none", "clean", "不违规"), Triple("l1", "violation", "轻微违规"), Triple("l2", "violation", "一般违规"),
            Triple("l3", "violation", "严重违规"), Triple("need_context", "abstain", "上下文不足"), Triple("abstain", "abstain", "拿不准"),
            Triple("recuse", "recuse", "主动回避"),
        ).map { (v, k, l) -> buildJsonObject { put("value", v); put("kind", k); put("label", l); put("level", v.drop(1).toIntOrNull()) } }))
        put("rules", buildJsonObject {
            put("seats_per_case", seats); put("quick_consensus_votes", quick); put("full_consensus_votes", full)
            put("timeout_hours", timeoutHours); put("assignment_ttl_hours", ttlHours); put("daily_votes", dailyVotes)
            put("term_days", termDays); put("context_near", 3); put("content_retention_days", 30); put("publish_delay_hours", publishDelayHours)
            put("max_ban_hours", 168)
        })
        put("opinions", buildJsonObject { put("max_length", 500) })
        put("categories", JsonArray(CATEGORIES.map { (k, v) -> buildJsonObject { put("key", k); put("label", v.first); put("default_level", v.second) } }))
        put("recuse", buildJsonObject { put("daily_limit", recuseDaily) })
        put("practice", buildJsonObject { put("daily_limit", practiceDaily) })
        val senior = buildJsonObject { put("seats", panelSeats); put("consensus_votes", panelConsensus); put("timeout_hours", timeoutHours) }
        put("panel", senior); put("appeals", senior)
        put("hall", buildJsonObject {
            put("title_max", 60); put("content_max", 5000); put("comment_max", 1000); put("posts_per_day", hallPostsPerDay)
            put("vote_days", hallVoteDays); put("guidelines", "对事不对人；讨论规则本身，不点名具体案件的当事人。")
        })
    }

    /** This jury's routes by method and path; [installJury] sends each request to the current jury's. */
    val routes = LinkedHashMap<Pair<String, String>, Call.() -> Any?>()

    private fun on(method: String, path: String, handler: Call.() -> Any?) {
        routes[method to path] = handler
    }

    init {
        on("GET", "/jury/config") { config() }
        on("GET", "/jury/me") { status(me) }
        on("POST", "/jury/apply") {
            val j = juror(me)
            if (j.status !in setOf("none", "rejected", "expired", "retired")) throw HttpError(409, "cannot_apply", "现在不能申请")
            if (!eligible(me)) throw HttpError(403, "not_eligible", "还不满足申请条件")
            // A lapsed term renews at once while the conditions hold; a new application waits for an admin.
            if (j.status == "expired") appoint(me, j.tier) else { j.status = "applied"; j.reviewNote = null }
            status(me)
        }
        on("PUT", "/jury/me/settings") {
            val j = juror(me)
            if (j.status in setOf("none", "applied", "rejected")) throw HttpError(403, "not_juror", "只有当过风纪委员的人才能设置")
            (body["badge_visible"] as? JsonPrimitive)?.booleanOrNull?.let { j.badgeVisible = it }
            badge(me)
            status(me)
        }
        on("GET", "/jury/overview") {
            val since = now().minus(Duration.ofDays(30))
            val closed = cases.values.filter { it.closedAt?.let { at -> at > since } == true }
            val active = jurors.values.filter { it.status == "active" }
            buildJsonObject {
                put("jurors", buildJsonObject {
                    put("total", active.size)
                    listOf("trainee", "regular", "senior").forEach { t -> put(t, active.count { it.tier == t }) }
                })
                put("backlog", buildJsonObject { put("jury", cases.values.count { it.stage == "jury" }); put("panel", cases.values.count { it.stage == "panel" }) })
                put("settled", buildJsonObject {
                    put("d7", closed.count { it.closedAt!! > now().minus(Duration.ofDays(7)) }); put("d30", closed.size)
                    put("total", cases.values.count { it.vote != null })
                })
                put("window_days", 30); put("sample", closed.size); put("sample_enough", closed.size >= 20)
                if (closed.isNotEmpty()) {
                    put("median_hours", closed.mapNotNull { hours(it) }.sorted()[closed.size / 2])
                    put("consensus_rate", closed.count { it.source == "jury" }.toDouble() / closed.size)
                    put("violation_rate", closed.count { it.outcome == "violation" }.toDouble() / closed.size)
                    put("overturn_rate", closed.count { it.overturned }.toDouble() / closed.size)
                }
            }
        }
        on("GET", "/jury/cases/next") {
            gate(me, false)
            sweep()
            val c = cases.values.firstOrNull { it.assigned[me.id] != null && open(it, me.id) } ?: cases.values.firstOrNull { open(it, me.id) }
            c?.assigned?.putIfAbsent(me.id, now())
            buildJsonObject { put("case", c?.let { caseJson(it, me) } ?: JsonNull) }
        }
        on("POST", "/jury/cases/{id}/vote") { vote(me, case(longParam("id")), str("vote").orEmpty(), str("note")) }
        on("GET", "/jury/cases/{id}") {
            val c = case(longParam("id"))
            if (!viewable(c, me.id)) throw HttpError(403, "case_forbidden", "你不能查看这个案件")
            caseJson(c, me)
        }
        on("GET", "/jury/cases/{id}/opinions") {
            val c = case(longParam("id"))
            if (!viewable(c, me.id)) throw HttpError(403, "case_forbidden", "你不能查看这个案件")
            caseOpinions(c, me)
        }
        on("POST", "/jury/cases/{id}/opinions") {
            val c = case(longParam("id"))
            if (!participant(c, me.id)) throw HttpError(403, "not_participant", "投过票的委员才能参与讨论")
            val text = checkText(str("content"), 500, "观点")
            val parent = (body["parent_id"] as? JsonPrimitive)?.longOrNull?.let { id ->
                opinions[id]?.takeIf { it.caseId == c.id && it.parentId == null } ?: throw HttpError(404, "opinion_not_found", "要回复的观点不存在")
            }
            opinionJson(addOpinion(c, me, parent?.id, text, false), me, false)
        }
        on("POST", "/jury/opinions/{id}/like") {
            val (o, c) = opinion(this)
            if (o.authorId == me.id) throw HttpError(403, "own_opinion", "不能给自己的观点点赞")
            if (o.likes.add(me.id)) notify(c, me.id, "jury.opinion.changed", o)
            opinionJson(o, me, false)
        }
        on("DELETE", "/jury/opinions/{id}/like") {
            val (o, c) = opinion(this)
            if (o.likes.remove(me.id)) notify(c, me.id, "jury.opinion.changed", o)
            opinionJson(o, me, false)
        }
        on("DELETE", "/jury/opinions/{id}") {
            val (o, c) = opinion(this)
            if (o.authorId != me.id) throw HttpError(403, "not_yours", "只能删除自己的观点")
            o.state = "deleted"
            notify(c, me.id, "jury.opinion.changed", o)
            Unit
        }
        on("POST", "/jury/opinions/{id}/report") {
            val (o, c) = opinion(this)
            if (o.authorId == me.id) throw HttpError(403, "own_opinion", "不能举报自己的观点")
            if (str("reason").isNullOrBlank()) throw HttpError(422, "reason_required", "请选择举报理由")
            if (!o.reports.add(me.id)) throw HttpError(409, "already_reported", "你已经举报过这条观点")
            // Folded once several jurors report it, waiting for an admin.
            if (o.reports.size >= 3 && o.state == "visible") { o.state = "hidden"; notify(c, me.id, "jury.opinion.changed", o) }
            Unit
        }
        on("GET", "/jury/votes") {
            val rows = ballotsOf(me.id).filter { (c, _) ->
                when (query("state")) { "open" -> c.vote == null; "closed" -> c.vote != null; else -> true }
            }.sortedByDescending { it.second.at }
            buildJsonObject {
                put("total", rows.size)
                put("items", JsonArray(page(rows).map { (c, b) ->
                    buildJsonObject {
                        put("case_id", c.id); put("kind", c.kind); put("primary_reason", c.reasons.maxByOrNull { it.value }?.key)
                        put("vote", b.vote); put("voted_at", b.at.toString()); put("alias", alias(c, me.id)); put("stage", c.stage)
                        put("outcome", c.outcome); put("verdict_source", c.source); put("verdict_level", c.level)
                        put("closed_at", c.closedAt?.toString()); put("agreed", agreed(c, b.vote)); put("overturned", c.overturned)
                        put("opinion_count", opinions.values.count { it.caseId == c.id && it.state == "visible" })
                        put("can_view", b.vote != "recuse")
                    }
                }))
            }
        }
        on("GET", "/jury/me/stats") {
            val s = stats(me.id)
            val mine = opinions.values.filter { it.authorId == me.id && !it.isNote }
            buildJsonObject {
                put("votes_total", s.total); put("votes_settled", s.settled); put("votes_agreed", s.agreed); put("agreement_rate", s.rate)
                put("abstain_total", s.unsure); put("abstain_rate", if (s.total == 0) null else s.unsure.toDouble() / s.total)
                put("opinions_total", mine.size); put("likes_received", opinions.values.filter { it.authorId == me.id }.sumOf { it.likes.size })
            }
        }
        on("GET", "/jury/history") {
            JsonArray(ballotsOf(me.id).sortedByDescending { it.second.at }.map { (c, b) ->
                buildJsonObject {
                    put("case_id", c.id); put("kind", c.kind); put("vote", b.vote); put("voted_at", b.at.toString())
                    put("agreed", agreed(c, b.vote)); put("outcome", c.outcome)
                }
            })
        }
        on("GET", "/jury/me/points") {
            val j = juror(me)
            val rows = j.points.reversed()
            buildJsonObject {
                put("total", j.total); put("count", rows.size)
                put("items", JsonArray(page(rows).map {
                    buildJsonObject { put("kind", it.kind); put("label", POINT_LABELS[it.kind]); put("points", it.points); put("case_id", it.caseId); put("created_at", it.at.toString()) }
                }))
            }
        }
        on("GET", "/jury/me/achievements") {
            val cast = ballotsOf(me.id).map { it.second }.filter { it.vote != "recuse" }.sortedBy { it.at }
            JsonArray(listOf(Triple("first_vote", "第一票", 1), Triple("votes_50", "评审 50 件", 50)).map { (key, label, target) ->
                buildJsonObject {
                    put("key", key); put("label", label); put("description", "投出 $target 张评审票")
                    put("earned_at", cast.getOrNull(target - 1)?.at?.toString()); put("current", cast.size.coerceAtMost(target)); put("target", target)
                }
            })
        }
        on("GET", "/jury/leaderboard") {
            val since = periodStart(query("period"))
            val rows = jurors.values.map { j -> j to j.points.filter { since == null || it.at > since }.sumOf { it.points } }
                .filter { it.second > 0 }.sortedByDescending { it.second }
            val items = rows.mapIndexed { i, (j, pts) ->
                buildJsonObject {
                    put("rank", i + 1); put("points", pts); put("tier", j.tier); put("me", j.userId == me.id)
                    put("votes", ballotsOf(j.userId).count { it.second.vote != "recuse" && (since == null || it.second.at > since) })
                    // Only jurors who show their badge are named.
                    if (j.badgeVisible) put("user", userJson(j.userId))
                }
            }
            buildJsonObject {
                put("period", query("period") ?: "week")
                put("items", JsonArray(items.take(query("limit")?.toIntOrNull() ?: 50)))
                items.firstOrNull { it["me"] == JsonPrimitive(true) }?.let { put("me", it) }
            }
        }
        on("GET", "/jury/public/cases") {
            val rows = cases.values.filter { c ->
                published(c) && query("outcome").let { it == null || it == c.outcome } && query("kind").let { it == null || it == c.kind }
            }.sortedByDescending { it.closedAt }
            buildJsonObject { put("total", rows.size); put("items", JsonArray(page(rows).map { publicJson(it) })) }
        }
        on("GET", "/jury/public/cases/{id}") {
            cases[longParam("id")]?.takeIf { published(it) }?.let { publicJson(it) } ?: throw HttpError(404, "case_not_found", "这个案件还没有公示")
        }
        on("GET", "/jury/practice/next") {
            val mine = practice.getOrPut(me.id) { LinkedHashMap() }
            val pool = cases.values.filter { it.vote != null && !it.overturned && me.id !in it.ballots && me.id !in it.parties }
            val used = mine.values.map { it.second }.filter { it > now().minus(Duration.ofHours(24)) }.sorted()
            val left = (practiceDaily - used.size).coerceAtLeast(0)
            val q = if (left == 0) null else pool.firstOrNull { it.id !in mine }
            buildJsonObject {
                q?.let { c ->
                    put("question", buildJsonObject {
                        put("question_id", c.id); put("kind", c.kind); put("reasons", reasonsJson(c)); put("messages", c.messages)
                        c.post?.let { put("post", it) }
                        put("verified", precedents.values.any { it.case == c }); put("answered_before", false)
                    })
                }
                put("left_today", left); put("daily_limit", practiceDaily)
                if (left == 0) put("resets_at", used.first().plus(Duration.ofHours(24)).toString())
                put("stats", buildJsonObject { put("answered", mine.size); put("correct", mine.values.count { it.first }) })
                put("round", buildJsonObject { put("total", pool.size); put("done", pool.count { it.id in mine }) })
            }
        }
        on("POST", "/jury/practice/{id}/answer") {
            val c = cases[longParam("id")]?.takeIf { it.vote != null } ?: throw HttpError(404, "question_not_found", "没有这道题")
            val mine = practice.getOrPut(me.id) { LinkedHashMap() }
            if (mine.values.count { it.second > now().minus(Duration.ofHours(24)) } >= practiceDaily) throw HttpError(429, "practice_limit", "今天的练习题做完了")
            val correct = str("vote") == c.vote
            mine[c.id] = correct to now()
            buildJsonObject {
                put("correct", correct)
                put("answer", buildJsonObject {
                    put("outcome", c.outcome); put("level", c.level); put("category_label", categoryLabel(c.category))
                    put("explanation", precedents.values.firstOrNull { it.case == c }?.summary)
                })
                put("left_today", (practiceDaily - mine.values.count { it.second > now().minus(Duration.ofHours(24)) }).coerceAtLeast(0))
                put("stats", buildJsonObject { put("answered", mine.size); put("correct", mine.values.count { it.first }) })
            }
        }
        on("GET", "/moderation/rules") {
            buildJsonObject {
                put("point_window_days", 30)
                put("categories", JsonArray(CATEGORIES.map { (k, v) -> buildJsonObject { put("key", k); put("label", v.first); put("level", v.second) } }))
                put("levels", JsonArray(listOf(Triple(1, 1, "warning"), Triple(2, 3, "mute:24"), Triple(3, 6, "ban:72")).map { (l, p, pen) ->
                    buildJsonObject { put("level", l); put("points", p); put("penalty", pen) }
                }))
                put("ladder", JsonArray(listOf(6 to "mute:72", 12 to "ban:168").map { (t, pen) -> buildJsonObject { put("threshold", t); put("penalty", pen) } }))
            }
        }
        // ── hall ──
        on("GET", "/jury/hall/posts") { JsonArray(page(posts.values.sortedByDescending { it.at }).map { postJson(it, me) }) }
        on("POST", "/jury/hall/posts") {
            requireJuror(me)
            val kind = str("kind").takeIf { it == "discussion" || it == "proposal" } ?: throw HttpError(422, "invalid_kind", "只能发讨论或提案")
            if (posts.values.count { it.authorId == me.id && it.at > now().minus(Duration.ofHours(24)) } >= hallPostsPerDay) {
                throw HttpError(429, "hall_daily_limit", "今天发帖的次数用完了")
            }
            val p = HallPostState(server.nextId(), kind, me.id, checkText(str("title"), 60, "标题"), checkText(str("content"), 5000, "正文"), now())
            posts[p.id] = p
            postJson(p, me)
        }
        on("GET", "/jury/hall/posts/{id}") { postJson(post(this), me) }
        on("PUT", "/jury/hall/posts/{id}") {
            val p = post(this)
            if (p.authorId != me.id) throw HttpError(403, "not_yours", "只能修改自己的帖子")
            if (p.kind == "proposal" && p.votes.isNotEmpty()) throw HttpError(409, "proposal_voted", "提案有人表决之后就不能再改了")
            p.title = checkText(str("title"), 60, "标题"); p.content = checkText(str("content"), 5000, "正文")
            postJson(p, me)
        }
        on("DELETE", "/jury/hall/posts/{id}") {
            val p = post(this)
            if (p.authorId != me.id) throw HttpError(403, "not_yours", "只能删除自己的帖子")
            posts.remove(p.id); comments.values.removeAll { it.postId == p.id }
            Unit
        }
        on("POST", "/jury/hall/posts/{id}/vote") {
            val p = post(this)
            requireJuror(me)
            val v = str("vote").takeIf { it == "yes" || it == "no" } ?: throw HttpError(422, "invalid_vote", "只能投赞成或反对")
            if (p.kind != "proposal" || hallStatus(p) != "open") throw HttpError(409, "vote_closed", "这个帖子不能表决")
            p.votes[me.id] = v
            postJson(p, me)
        }
        on("GET", "/jury/hall/posts/{id}/comments") {
            val p = post(this)
            JsonArray(page(comments.values.filter { it.postId == p.id }).map { commentJson(it, me) })
        }
        on("POST", "/jury/hall/posts/{id}/comments") {
            val p = post(this)
            requireJuror(me)
            if (hallStatus(p) != "open") throw HttpError(409, "post_closed", "这个帖子已经结束讨论")
            val parent = (body["parent_id"] as? JsonPrimitive)?.longOrNull?.let { id ->
                comments[id]?.takeIf { it.postId == p.id } ?: throw HttpError(404, "comment_not_found", "要回复的评论不存在")
            }
            val m = HallCommentState(server.nextId(), p.id, me.id, parent?.id, checkText(str("content"), 1000, "评论"), now())
            comments[m.id] = m
            commentJson(m, me)
        }
        on("DELETE", "/jury/hall/comments/{id}") {
            val m = comments[longParam("id")] ?: throw HttpError(404, "comment_not_found", "评论不存在")
            if (m.authorId != me.id) throw HttpError(403, "not_yours", "只能删除自己的评论")
            comments.values.removeAll { it.id == m.id || it.parentId == m.id }
            Unit
        }
        on("POST", "/jury/hall/reports") {
            val id = (body["target_id"] as? JsonPrimitive)?.longOrNull
            val (author, reporters) = when (str("target_type")) {
                "post" -> posts[id]?.let { it.authorId to it.reporters }
                "comment" -> comments[id]?.let { it.authorId to it.reporters }
                else -> null
            } ?: throw HttpError(404, "target_not_found", "举报的内容不存在")
            if (author == me.id) throw HttpError(403, "own_content", "不能举报自己的内容")
            val reason = str("reason")?.trim().orEmpty()
            if (reason.isEmpty()) throw HttpError(422, "reason_required", "请选择举报理由")
            if (reason == "其他" && (str("details")?.trim()?.length ?: 0) < 5) throw HttpError(422, "details_required", "请说明具体情况（至少 5 个字）")
            if (!reporters.add(me.id)) throw HttpError(409, "already_reported", "你已经举报过了")
            Unit
        }
        // ── precedents ──
        on("GET", "/jury/precedents") {
            val rows = precedents.values.filter { p -> query("category").let { it.isNullOrBlank() || it == p.case.category } }.sortedByDescending { it.at }
            buildJsonObject { put("total", rows.size); put("items", JsonArray(page(rows).map { precedentJson(it, me) })) }
        }
        on("POST", "/jury/precedents") {
            requireSenior(me)
            val c = (body["case_id"] as? JsonPrimitive)?.longOrNull?.let { cases[it] } ?: throw HttpError(404, "case_not_found", "没有这个案件")
            if (c.vote == null || c.overturned) throw HttpError(409, "case_not_eligible", "只有定案且没有改判的案件能作为判例")
            if (precedents.values.any { it.case == c }) throw HttpError(409, "already_precedent", "这个案件已经是判例")
            val (title, summary) = precedentText(this)
            val p = JuryPrecedent(server.nextId(), c, me.id, title, summary, now())
            precedents[p.id] = p
            precedentJson(p, me)
        }
        on("GET", "/jury/precedents/{id}") {
            val p = precedent(this)
            val c = p.case
            val base = precedentJson(p, me)
            buildJsonObject {
                base.forEach { (k, v) -> put(k, v) }
                // Active jurors read the anonymised case itself; others what the bulletin shows.
                if (juror(me).status == "active") put("case", buildJsonObject { put("messages", c.messages); c.post?.let { put("post", it) } })
                else if (!published(c)) put("content_hidden_reason", "unpublished")
                else publicContent(c) { k, v -> put(k, v) }
            }
        }
        on("PUT", "/jury/precedents/{id}") {
            val p = precedent(this)
            if (p.authorId != me.id) throw HttpError(403, "not_yours", "只能修改自己标注的判例")
            precedentText(this).let { (t, s) -> p.title = t; p.summary = s }
            precedentJson(p, me)
        }
        on("DELETE", "/jury/precedents/{id}") {
            val p = precedent(this)
            if (p.authorId != me.id) throw HttpError(403, "not_yours", "只能撤销自己标注的判例")
            precedents.remove(p.id)
            Unit
        }
        // ── senior panel and appeal reviews ──
        on("GET", "/jury/panel/next") {
            requireSenior(me)
            sweep()
            buildJsonObject { put("case", cases.values.firstOrNull { panelOpen(it, me.id) }?.let { panelJson(it, me) } ?: JsonNull) }
        }
        on("POST", "/jury/panel/{id}/vote") {
            val c = case(longParam("id"))
            val j = requireSenior(me)
            val v = str("vote").orEmpty()
            if (v != "recuse" && v !in DECISIVE) throw HttpError(422, "invalid_vote", "没有这个选项")
            if (!panelOpen(c, me.id)) throw HttpError(409, "case_unavailable", "这个案件不在等你合议")
            val mark = j.points.size
            c.panel[me.id] = JuryBallot(me.id, v, str("note")?.takeIf { it.isNotBlank() }, now())
            val top = c.panel.values.filter { it.vote in DECISIVE }.groupingBy { it.vote }.eachCount().maxByOrNull { it.value }
            val settled = top != null && top.value >= panelConsensus
            if (settled) settle(c, top!!.key, "panel")
            else if (c.panel.values.count { it.vote in DECISIVE } >= panelSeats) c.stage = "admin"
            buildJsonObject {
                put("case_id", c.id); put("settled", settled)
                if (v != "recuse") put("case", caseJson(c, me))
                reward(j, mark)?.let { put("reward", it) }
            }
        }
        on("GET", "/jury/appeals/next") {
            requireSenior(me)
            buildJsonObject { put("review", appeals.values.firstOrNull { appealOpen(it, me.id) }?.let { reviewJson(it, me) } ?: JsonNull) }
        }
        on("POST", "/jury/appeals/{id}/vote") {
            val r = appeals[longParam("id")] ?: throw HttpError(404, "review_not_found", "没有这个复审")
            appealVote(me, r, str("vote").orEmpty(), str("note"), (body["level"] as? JsonPrimitive)?.intOrNull)
        }
        on("GET", "/jury/appeals/mine") {
            val rows = appeals.values.filter { me.id in it.votes }.sortedByDescending { it.votes.getValue(me.id).at }
            buildJsonObject {
                put("total", rows.size)
                put("items", JsonArray(page(rows).map { r ->
                    buildJsonObject {
                        put("review_id", r.id); put("type", r.type); put("kind", r.case.kind); put("source", r.case.source)
                        put("category_label", categoryLabel(r.case.category)); put("level", r.case.level); put("penalty", penalty(r.case.level))
                        put("my_vote", r.votes.getValue(me.id).vote); put("voted_at", r.votes.getValue(me.id).at.toString())
                        put("outcome", r.outcome); put("settled_at", r.settledAt?.toString())
                    }
                }))
            }
        }
    }

    private fun obj(key: String, at: Instant) = buildJsonObject { put(key, at.toString()) }
}

/** One page of [rows] by the call's `offset` and `limit` (20 when absent). */
private fun <T> Call.page(rows: List<T>): List<T> =
    rows.drop(query("offset")?.toIntOrNull() ?: 0).take(query("limit")?.toIntOrNull() ?: 20)

fun StubServer.installJury() {
    // Each request runs on the current jury, so reset() gives every test a fresh one.
    Jury(this).routes.keys.forEach { key -> handle(key.first, key.second) { jury.routes.getValue(key)(this) } }
}
