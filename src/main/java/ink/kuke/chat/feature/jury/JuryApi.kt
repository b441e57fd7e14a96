/*
 * Wraps the jury feature's HTTP endpoints in suspend calls that return typed models. Each method
 * builds a path and, for writes, a JSON body with buildJsonObject, sends it through the shared
 * Api, and decodes the reply with kcJson, either as one object through obj or as a list through
 * list. Optional text arguments are added to a body only when they are neither null nor blank, so
 * the server sees the field as missing rather than empty. The three "next" calls unwrap a nested
 * object and return null when it is absent, and methods returning Unit ignore the reply.
 */
package ink.kuke.chat.feature.jury

import ink.kuke.chat.core.net.Api
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.feature.tasks.asItems
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Keeps no state of its own beyond api, so every call is independent and the methods can be called
 * in any order.
 */
class JuryApi(private val api: Api) {

    /**
     * The reply goes through asItems before it is decoded as a list, so every list endpoint
     * accepts whatever shape asItems turns into items; if the result does not match the
     * serializer, kcJson throws.
     */
    private fun <T> list(x: JsonElement, serializer: KSerializer<T>): List<T> =
        kcJson.decodeFromJsonElement(ListSerializer(serializer), asItems(x))

    /**
     * Decodes the reply exactly as it arrives, with no unwrapping, and throws if its shape does
     * not match the serializer.
     */
    private fun <T> obj(x: JsonElement, serializer: KSerializer<T>): T =
        kcJson.decodeFromJsonElement(serializer, x)

    suspend fun me(): JuryStatus = obj(api.get("/jury/me"), JuryStatus.serializer())

    suspend fun config(): JuryConfig = obj(api.get("/jury/config"), JuryConfig.serializer())

    suspend fun overview(): JuryOverview = obj(api.get("/jury/overview"), JuryOverview.serializer())

    suspend fun apply(statement: String?): JuryStatus =
        obj(api.post("/jury/apply", buildJsonObject {
            // A null, empty or whitespace-only statement such as "   " leaves the body as {}.
            if (!statement.isNullOrBlank()) put("statement", statement)
        }), JuryStatus.serializer())

    /** null when there is no case waiting right now (server answers { case: null }). */
    suspend fun nextCase(): JuryCase? {
        val root = api.get("/jury/cases/next")
        // Both casts are safe casts, so a root that is not an object, a missing "case" key, or {
        // "case": null } all return null. A JSON null is JsonNull, which is not a JsonObject.
        val c = (root as? JsonObject)?.get("case") as? JsonObject ?: return null
        return obj(c, JuryCase.serializer())
    }

    /**
     * The vote string is always sent. The note and category are sent only when non-blank, so
     * passing "" is the same as passing null.
     */
    suspend fun vote(caseId: Long, vote: String, note: String?, category: String?): VoteResult =
        obj(api.post("/jury/cases/$caseId/vote", buildJsonObject {
            put("vote", vote)
            if (!note.isNullOrBlank()) put("note", note)
            if (!category.isNullOrBlank()) put("category", category)
        }), VoteResult.serializer())

    suspend fun caseDetail(caseId: Long): JuryCase = obj(api.get("/jury/cases/$caseId"), JuryCase.serializer())

    suspend fun opinions(caseId: Long): List<Opinion> =
        list(api.get("/jury/cases/$caseId/opinions"), Opinion.serializer())

    /**
     * A null parentId posts a top-level opinion. A non-null parentId adds parent_id, which makes
     * the opinion a reply.
     */
    suspend fun postOpinion(caseId: Long, content: String, parentId: Long?) {
        api.post("/jury/cases/$caseId/opinions", buildJsonObject {
            put("content", content)
            if (parentId != null) put("parent_id", parentId)
        })
    }

    suspend fun likeOpinion(id: Long, liked: Boolean) {
        // Both states use the same path: true sends a bodyless POST, and false sends a DELETE.
        if (liked) api.post("/jury/opinions/$id/like") else api.delete("/jury/opinions/$id/like")
    }

    suspend fun deleteOpinion(id: Long) {
        api.delete("/jury/opinions/$id")
    }

    suspend fun reportOpinion(id: Long, reason: String, details: String?) {
        api.post("/jury/opinions/$id/report", buildJsonObject {
            put("reason", reason)
            if (!details.isNullOrBlank()) put("details", details)
        })
    }

    /**
     * Filters are added to the query string only when not null. For example, votes(40) asks for
     * "/jury/votes?limit=20&offset=40", and votes(40, state = "open") adds "&state=open".
     */
    suspend fun votes(offset: Int, limit: Int = 20, state: String? = null): VotesPage = obj(
        api.get(
            "/jury/votes?limit=$limit&offset=$offset" +
                (state?.let { "&state=$it" } ?: ""),
        ),
        VotesPage.serializer(),
    )

    suspend fun myStats(): MyStats = obj(api.get("/jury/me/stats"), MyStats.serializer())

    /**
     * Each filter that is not null appends its own parameter. For example, publicCases(0, kind =
     * "a", outcome = "b") asks for "/jury/public/cases?limit=20&offset=0&kind=a&outcome=b".
     */
    suspend fun publicCases(offset: Int, limit: Int = 20, kind: String? = null, outcome: String? = null): PublicPage = obj(
        api.get(
            "/jury/public/cases?limit=$limit&offset=$offset" +
                (kind?.let { "&kind=$it" } ?: "") +
                (outcome?.let { "&outcome=$it" } ?: ""),
        ),
        PublicPage.serializer(),
    )

    suspend fun publicCase(id: Long): PublicCase = obj(api.get("/jury/public/cases/$id"), PublicCase.serializer())

    /**
     * The page size is fixed at 50 here, and the caller chooses only the period.
     */
    suspend fun leaderboard(period: String): Leaderboard =
        obj(api.get("/jury/leaderboard?period=$period&limit=50"), Leaderboard.serializer())

    suspend fun practiceNext(): PracticeNext = obj(api.get("/jury/practice/next"), PracticeNext.serializer())

    suspend fun practiceAnswer(questionId: Long, vote: String): PracticeAnswer =
        obj(api.post("/jury/practice/$questionId/answer", buildJsonObject { put("vote", vote) }), PracticeAnswer.serializer())

    suspend fun exam(): ExamState = obj(api.get("/jury/exam"), ExamState.serializer())

    /**
     * Sends an empty JSON object as the body rather than no body.
     */
    suspend fun examStart(): ExamAttempt = obj(api.post("/jury/exam/start", buildJsonObject { }), ExamAttempt.serializer())

    suspend fun examSubmit(attemptId: Long, answers: Map<Int, String>): ExamResult =
        obj(api.post("/jury/exam/$attemptId/submit", buildJsonObject {
            // Each map entry becomes one array element, in the map's iteration order. For example,
            // {1:"A", 2:"B"} becomes [{"question":1,"vote":"A"},{"question":2,"vote":"B"}].
            put("answers", JsonArray(answers.map { (q, v) ->
                buildJsonObject { put("question", q); put("vote", v) }
            }))
        }), ExamResult.serializer())

    /**
     * This is the only call outside the /jury path.
     */
    suspend fun rules(): ModerationRules = obj(api.get("/moderation/rules"), ModerationRules.serializer())

    // ── jury hall (陪审员社区) ───────────────────────────────────────────────
    suspend fun hallPosts(offset: Int, limit: Int = 20): List<HallPost> =
        list(api.get("/jury/hall/posts?limit=$limit&offset=$offset"), HallPost.serializer())

    suspend fun hallPost(id: Long): HallPost = obj(api.get("/jury/hall/posts/$id"), HallPost.serializer())

    /**
     * Always asks for offset 0 and limit 50, so only that first window of comments is loaded.
     */
    suspend fun hallComments(id: Long): List<HallComment> =
        list(api.get("/jury/hall/posts/$id/comments?limit=50&offset=0"), HallComment.serializer())

    /**
     * Returns the post decoded from the vote reply, so the caller can show updated state without a
     * second fetch.
     */
    suspend fun hallVote(id: Long, vote: String): HallPost =
        obj(api.post("/jury/hall/posts/$id/vote", buildJsonObject { put("vote", vote) }), HallPost.serializer())

    /**
     * Posts to the same endpoint as hallReply, and behaves like hallReply with a null parentId.
     */
    suspend fun hallComment(id: Long, content: String) {
        api.post("/jury/hall/posts/$id/comments", buildJsonObject { put("content", content) })
    }

    /**
     * Uses PUT on the settings path, and returns the status decoded from the reply.
     */
    suspend fun setBadge(visible: Boolean): JuryStatus =
        obj(api.put("/jury/me/settings", buildJsonObject { put("badge_visible", visible) }), JuryStatus.serializer())

    suspend fun hallCreate(kind: String, title: String, content: String): HallPost =
        obj(api.post("/jury/hall/posts", buildJsonObject {
            put("kind", kind); put("title", title); put("content", content)
        }), HallPost.serializer())

    suspend fun hallUpdate(id: Long, title: String, content: String): HallPost =
        obj(api.put("/jury/hall/posts/$id", buildJsonObject {
            put("title", title); put("content", content)
        }), HallPost.serializer())

    suspend fun hallDelete(id: Long) {
        api.delete("/jury/hall/posts/$id")
    }

    suspend fun hallReply(id: Long, content: String, parentId: Long?) {
        api.post("/jury/hall/posts/$id/comments", buildJsonObject {
            put("content", content); if (parentId != null) put("parent_id", parentId)
        })
    }

    suspend fun hallDeleteComment(commentId: Long) {
        api.delete("/jury/hall/comments/$commentId")
    }

    /**
     * The target is given by type and id, so the same call can report posts or comments. The
     * details are sent only when non-blank.
     */
    suspend fun hallReport(targetType: String, targetId: Long, reason: String, details: String?) {
        api.post("/jury/hall/reports", buildJsonObject {
            put("target_type", targetType); put("target_id", targetId)
            put("reason", reason); if (!details.isNullOrBlank()) put("details", details)
        })
    }

    // ── panel cases (陪审员邀审) ─────────────────────────────────────────────
    suspend fun panelNext(): PanelCase? {
        // Unwraps "case" with the same safe casts as nextCase, so a missing key or a null value
        // gives null.
        val c = (api.get("/jury/panel/next") as? JsonObject)?.get("case") as? JsonObject
        return c?.let { obj(it, PanelCase.serializer()) }
    }

    suspend fun panelVote(caseId: Long, vote: String, note: String?, category: String?): VoteResult =
        obj(api.post("/jury/panel/$caseId/vote", buildJsonObject {
            put("vote", vote)
            if (!note.isNullOrBlank()) put("note", note)
            if (!category.isNullOrBlank()) put("category", category)
        }), VoteResult.serializer())

    // ── appeal review ────────────────────────────────────────────────────────
    /** null when nothing is waiting (server answers { review: null }). */
    suspend fun appealNext(): AppealReview? {
        // The wrapper key here is "review", not "case".
        val r = (api.get("/jury/appeals/next") as? JsonObject)?.get("review") as? JsonObject
        return r?.let { obj(it, AppealReview.serializer()) }
    }

    /**
     * Unlike the other vote calls, this one takes a level. Level is checked against null, not
     * blank, so a level of 0 is still sent.
     */
    suspend fun appealVote(
        reviewId: Long,
        vote: String,
        note: String?,
        level: Int?,
        category: String?,
    ): AppealVoteResult = obj(api.post("/jury/appeals/$reviewId/vote", buildJsonObject {
        put("vote", vote)
        if (!note.isNullOrBlank()) put("note", note)
        if (level != null) put("level", level)
        if (!category.isNullOrBlank()) put("category", category)
    }), AppealVoteResult.serializer())

    /**
     * This page comes from offset and limit, the same as the other paged calls.
     */
    suspend fun appealsMine(offset: Int, limit: Int = 20): AppealMinePage =
        obj(api.get("/jury/appeals/mine?limit=$limit&offset=$offset"), AppealMinePage.serializer())

    // ── me extras (badges + points log) ──────────────────────────────────────
    suspend fun points(offset: Int, limit: Int = 20): PointsPage =
        obj(api.get("/jury/me/points?limit=$limit&offset=$offset"), PointsPage.serializer())

    suspend fun achievements(): List<Achievement> =
        list(api.get("/jury/me/achievements"), Achievement.serializer())

    suspend fun history(): List<HistoryItem> =
        list(api.get("/jury/history"), HistoryItem.serializer())

    // ── precedent book (判例集) ──────────────────────────────────────────────
    // A non-blank `category` filters it.
    suspend fun precedents(offset: Int, category: String?, limit: Int = 20): PrecedentPage =
        obj(
            api.get(
                "/jury/precedents?limit=$limit&offset=$offset" +
                    (category?.takeIf { it.isNotBlank() }?.let { "&category=$it" } ?: ""),
            ),
            PrecedentPage.serializer(),
        )

    suspend fun precedent(id: Long): PrecedentDetail =
        obj(api.get("/jury/precedents/$id"), PrecedentDetail.serializer())

    /**
     * The case id ties the new precedent to an existing case. All three fields are always sent.
     */
    suspend fun createPrecedent(caseId: Long, title: String, summary: String): Precedent =
        obj(api.post("/jury/precedents", buildJsonObject {
            put("case_id", caseId)
            put("title", title)
            put("summary", summary)
        }), Precedent.serializer())

    /**
     * Only the title and summary are sent. The linked case is set at creation and is not part of
     * this request.
     */
    suspend fun updatePrecedent(id: Long, title: String, summary: String): Precedent =
        obj(api.put("/jury/precedents/$id", buildJsonObject {
            put("title", title)
            put("summary", summary)
        }), Precedent.serializer())

    /**
     * Withdrawing is a DELETE on the precedent's own path, and the reply is ignored.
     */
    suspend fun withdrawPrecedent(id: Long) {
        api.delete("/jury/precedents/$id")
    }
}
