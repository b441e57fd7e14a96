/*
 * Wraps the teamup HTTP endpoints on the shared Api and decodes their JSON into teamup model
 * types. Single-object reads (event, stats, mine) yield null when the response is not a JSON
 * object or does not decode. List reads pass the response to asItems and keep only the elements
 * that decode. profile, close and reopen decode without a guard, so a decoding failure reaches the
 * caller.
 */
package ink.kuke.chat.feature.teamup

import ink.kuke.chat.core.net.Api
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.feature.feed.asItems
import kotlinx.serialization.json.JsonObject

class TeamupApi(private val api: Api) {
    suspend fun event(): TeamupEvent? {
        // A response that is not a JsonObject returns null before any decoding is tried.
        val j = api.get("/teamup/event/current") as? JsonObject ?: return null
        return runCatching { kcJson.decodeFromJsonElement(TeamupEvent.serializer(), j) }.getOrNull()
    }

    suspend fun skills(): List<SkillStat> =
        asItems(api.get("/teamup/skills")).mapNotNull {
            runCatching { kcJson.decodeFromJsonElement(SkillStat.serializer(), it) }.getOrNull()
        }

    suspend fun stats(): TeamupStats? {
        val j = api.get("/teamup/stats") as? JsonObject ?: return null
        return runCatching { kcJson.decodeFromJsonElement(TeamupStats.serializer(), j) }.getOrNull()
    }

    suspend fun profiles(
        scope: String = "square", skill: String? = null,
        sort: String = "hot", beforeId: Long? = null, limit: Int = 40,
    ): List<TeamupProfile> {
        // With the defaults this gives "?scope=square&sort=hot&limit=40". skill and before_id are
        // added only when non-null.
        val qs = buildString {
            append("?scope=").append(scope)
            if (skill != null) append("&skill=").append(skill)
            append("&sort=").append(sort)
            if (beforeId != null) append("&before_id=").append(beforeId)
            append("&limit=").append(limit)
        }
        return asItems(api.get("/teamup/profiles$qs")).mapNotNull {
            runCatching { kcJson.decodeFromJsonElement(TeamupProfile.serializer(), it) }.getOrNull()
        }
    }

    suspend fun mine(): TeamupProfile? {
        val j = api.get("/teamup/profiles/me") as? JsonObject ?: return null
        return runCatching { kcJson.decodeFromJsonElement(TeamupProfile.serializer(), j) }.getOrNull()
    }

    /**
     * Unlike mine, a decoding failure here throws instead of returning null.
     */
    suspend fun profile(id: Long): TeamupProfile =
        kcJson.decodeFromJsonElement(TeamupProfile.serializer(), api.get("/teamup/profiles/$id"))

    suspend fun close(): TeamupProfile =
        kcJson.decodeFromJsonElement(TeamupProfile.serializer(), api.post("/teamup/profiles/me/close"))

    suspend fun reopen(): TeamupProfile =
        kcJson.decodeFromJsonElement(TeamupProfile.serializer(), api.post("/teamup/profiles/me/reopen"))

    /**
     * The response body is ignored, so nothing is returned.
     */
    suspend fun delete() { api.delete("/teamup/profiles/me") }

    suspend fun comments(profileId: Long): List<TeamupComment> =
        asItems(api.get("/teamup/profiles/$profileId/comments")).mapNotNull {
            runCatching { kcJson.decodeFromJsonElement(TeamupComment.serializer(), it) }.getOrNull()
        }
}
