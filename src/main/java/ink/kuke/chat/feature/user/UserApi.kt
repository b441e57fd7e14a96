/*
 * Wraps the shared Api client for user profile, like, poke, report and group-member calls, turning
 * each JSON response into a typed model through decode, asList or the private like parser. Most
 * calls either return a model or throw; likeState and reportOptions instead swallow failures and
 * yield null or fallback options. Member-management calls send small JSON bodies built in place
 * and decode the updated GroupMember the server returns.
 */
package ink.kuke.chat.feature.user

import ink.kuke.chat.core.net.Api
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.feature.contacts.asList
import ink.kuke.chat.feature.contacts.decode
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 用户名片、帖子预览、点赞、拍一拍、举报与群管理接口。 */
class UserApi(private val api: Api) {
    suspend fun profile(id: Long): Profile = decode(api.get("/users/$id"), Profile.serializer())
    suspend fun postStats(id: Long): PostStats =
        decode(api.get("/posts/users/$id/stats"), PostStats.serializer())

    suspend fun posts(id: Long, limit: Int = 20): List<ProfilePost> =
        asList(api.get("/posts/users/$id?limit=$limit"), ProfilePost.serializer())

    /**
     * Any failure, whether a network error or a response without a like count, becomes null rather
     * than an exception.
     */
    suspend fun likeState(id: Long): LikeState? =
        runCatching { parseLike(api.get("/users/$id/likes")) }.getOrNull()
    /**
     * Unlike likeState, a response the parser rejects throws IllegalStateException with the
     * message "点赞失败".
     */
    suspend fun like(id: Long): LikeState =
        parseLike(api.post("/users/$id/likes")) ?: error("点赞失败")

    private fun parseLike(element: JsonElement): LikeState? {
        val obj = element as? JsonObject ?: return null
        // A missing or explicit null like_count means there is no usable state, so decoding is
        // skipped; a non-object response was already rejected above.
        return if (obj["like_count"] == null || obj["like_count"] is JsonNull) null
        else kcJson.decodeFromJsonElement(LikeState.serializer(), obj)
    }

    suspend fun poke(conversationId: Long, userId: Long) {
        api.post(
            "/conversations/$conversationId/members/$userId/poke",
        )
    }

    /** 接口失败或原因列表为空时使用兜底选项。 */
    suspend fun reportOptions(): ReportOptions =
        runCatching { decode(api.get("/reports/options"), ReportOptions.serializer()) }
            .getOrNull()
            ?.takeIf { it.reasons.isNotEmpty() }
            ?: FallbackReportOptions

    /** 举报用户；可带当前会话上下文。 */
    suspend fun reportUser(
        userId: Long,
        reason: String,
        details: String?,
        conversationId: Long?,
    ) {
        api.post(
            "/reports",
            buildJsonObject {
                put("target_type", "user")
                // Both target_id and reported_user_id carry the same userId.
                put("target_id", userId)
                put("reported_user_id", userId)
                put("reason", reason)
                // Null or blank details are left out of the body entirely; otherwise surrounding
                // whitespace is trimmed.
                if (!details.isNullOrBlank()) put("details", details.trim())
                if (conversationId != null) put("conversation_id", conversationId)
            },
        )
    }

    suspend fun member(conversationId: Long, userId: Long): GroupMember = decode(
        api.get("/conversations/$conversationId/members/$userId"),
        GroupMember.serializer(),
    )

    /** @param minutes null 表示解除禁言；否则按分钟限时。 */
    suspend fun setMute(conversationId: Long, userId: Long, minutes: Long?): GroupMember {
        val body = buildJsonObject {
            // The muted flag follows whether minutes was given; with null, muted_until is sent as
            // an explicit JSON null rather than omitted.
            put("muted", minutes != null)
            if (minutes != null) {
                // The end time is absolute and built on the device clock: with minutes = 30 at
                // 12:00:00Z, this sends "12:30:00Z" in Instant's ISO-8601 UTC form.
                val until = Instant.now().plusSeconds(minutes * 60).toString()
                put("muted_until", until)
            } else {
                put("muted_until", JsonNull)
            }
        }
        return decode(
            api.patch("/conversations/$conversationId/members/$userId/mute", body),
            GroupMember.serializer(),
        )
    }

    suspend fun setRole(conversationId: Long, userId: Long, role: String): GroupMember = decode(
        api.patch(
            "/conversations/$conversationId/members/$userId/role",
            buildJsonObject { put("role", role) },
        ),
        GroupMember.serializer(),
    )

    /** 设置成员群内头衔；为空白时清空为 null。 */
    suspend fun setTitle(
        conversationId: Long,
        userId: Long,
        title: String?,
    ): GroupMember = decode(
        api.patch(
            "/conversations/$conversationId/members/$userId/title",
            buildJsonObject {
                // A title of "   " is sent as null, while " VIP " is sent as "VIP".
                put("title", if (title.isNullOrBlank()) JsonNull else JsonPrimitive(title.trim()))
            },
        ),
        GroupMember.serializer(),
    )

    suspend fun removeMember(conversationId: Long, userId: Long) {
        api.delete("/conversations/$conversationId/members/$userId")
    }
}
