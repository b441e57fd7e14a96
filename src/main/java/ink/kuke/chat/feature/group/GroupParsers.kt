/*
 * Turns server JSON objects into GroupDetail and CheckinStatus values, with a default for each
 * absent field, and posts a daily check-in for a conversation. The parsers only read the given
 * JsonObject and build a value. groupCheckin sends a request through graph.api and returns a
 * CheckinOutcome carrying a user-facing message. A failure becomes a CheckinOutcome rather than an
 * exception, except for cancellation.
 */
package ink.kuke.chat.feature.group

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.a
import ink.kuke.chat.feature.chat.asObj
import ink.kuke.chat.feature.chat.b
import ink.kuke.chat.feature.chat.i
import ink.kuke.chat.feature.chat.l
import ink.kuke.chat.feature.chat.o
import ink.kuke.chat.feature.chat.s
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Title prefers a non-blank display_title, then a non-blank title, then "群聊". For example,
 * display_title "  " with title "Team" gives "Team". Boolean fields use == true, so missing or
 * null becomes false. typing_indicator values outside auto/on/off fall back to "auto".
 */
fun parseGroupDetail(obj: JsonObject): GroupDetail = GroupDetail(
    id = l(obj, "id") ?: 0,
    title = s(obj, "display_title")?.takeIf { it.isNotBlank() }
        ?: s(obj, "title")?.takeIf { it.isNotBlank() }
        ?: "群聊",
    avatarUrl = s(obj, "avatar_url"),
    description = s(obj, "description").orEmpty(),
    category = s(obj, "category"),
    allMuted = b(obj, "all_muted") == true,
    rateLimit = i(obj, "message_rate_limit_per_minute") ?: 0,
    joinMode = s(obj, "join_mode") ?: "approval",
    autoApprove = b(obj, "auto_approve") == true,
    joinQuestion = s(obj, "join_question").orEmpty(),
    levelTitlesEnabled = b(obj, "level_titles_enabled") == true,
    levelTitles = a(obj, "level_titles")?.mapNotNull { item ->
        val o = item.asObj() ?: return@mapNotNull null
        // An entry is dropped if it is not an object or lacks min_level or title, so one bad entry
        // does not fail the parse. [{"min_level":3,"title":"x"},{"title":"y"}] yields [(3, "x")].
        Pair(i(o, "min_level") ?: return@mapNotNull null, s(o, "title") ?: return@mapNotNull null)
    }.orEmpty(),
    memberCount = i(obj, "member_count") ?: 0,
    myRole = s(obj, "my_role") ?: "member",
    myNickname = s(obj, "my_nickname").orEmpty(),
    myRemark = s(obj, "my_remark").orEmpty(),
    pinned = b(obj, "my_pinned") == true,
    doNotDisturb = b(obj, "my_do_not_disturb") == true,
    messageSetting = s(obj, "my_message_setting") ?: "notify",
    pendingRequests = i(obj, "pending_join_request_count") ?: 0,
    tasksEnabled = b(obj, "tasks_enabled") == true,
    taskCreationPermission = s(obj, "task_creation_permission") ?: "members",
    typingIndicator = s(obj, "typing_indicator")?.takeIf { it in setOf("auto", "on", "off") } ?: "auto",
    createdAt = obj.s("created_at"),
    docPageId = obj.l("doc_page_id"),
    memberPlusContentEnabled = obj.b("member_plus_content_enabled") == true,
    publicDiscoverable = obj.b("public_discoverable") == true,
    allowMemberInviteLink = obj.b("allow_member_invite_link") == true,
    autoRetreatMode = obj.s("auto_retreat_mode"),
    admins = obj.a("admin_ids")?.mapNotNull { (it as? JsonPrimitive)?.longOrNull }.orEmpty(),
    solitaire = obj.o("solitaire")?.let { GroupSolitaire(it.b("enabled") == true, it.s("name")) },
    allowMemberRegistry = obj.b("allow_member_registry") == true,
)

/**
 * A missing level defaults to 1, while every other counter defaults to 0.
 */
fun parseCheckin(obj: JsonObject) = CheckinStatus(
    checkedInToday = b(obj, "checked_in_today") == true,
    total = i(obj, "total_checkins") ?: 0,
    streak = i(obj, "current_streak") ?: 0,
    best = i(obj, "best_streak") ?: 0,
    level = i(obj, "level") ?: 1,
    exp = i(obj, "level_exp") ?: 0,
    nextExp = i(obj, "next_level_exp") ?: 0,
)

/** POST checkin，可选带一句 ≤80 字签到留言；409 当日已签到。 */
suspend fun groupCheckin(graph: AppGraph, conversationId: Long, note: String? = null): CheckinOutcome {
    return try {
        // "  hi  " becomes "hi". An all-blank note becomes null. take(80) counts UTF-16 chars, so
        // longer text is cut silently.
        val cleanNote = note?.trim()?.take(80)?.takeIf { it.isNotEmpty() }
        // The body always has a "message" key, which is JSON null when there is no note.
        val data = graph.api.post(
            "/conversations/$conversationId/checkin",
            JsonObject(mapOf("message" to (cleanNote?.let { JsonPrimitive(it) } ?: JsonNull))),
        )
        // A missing streak_days, or a response that is not an object, reports a streak of 1.
        val streak = data.asObj()?.let { o -> i(o, "streak_days") } ?: 1
        // When exp is null, the experience suffix is left off the message.
        val exp = data.asObj()?.let { o -> i(o, "exp_awarded") }
        CheckinOutcome(true, "签到成功，连续 $streak 天" + (exp?.let { "，经验 +$it" } ?: ""))
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a failed check-in.
        throw e
    } catch (e: Exception) {
        // Status 409 maps to the already-checked-in text. Every other error is worded by
        // userMessage.
        CheckinOutcome(false, if ((e as? ApiException)?.status == 409) "今天已经签到过了" else userMessage(e))
    }
}

/** 取键对应的原始值文本；键不存在或值为 JSON null 时返回 null。 */
fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
