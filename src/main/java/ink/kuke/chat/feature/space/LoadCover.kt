/*
 * Fetches the given user's profile cover URL, returning null when there is no user or when the
 * request or parsing fails.
 */
package ink.kuke.chat.feature.space

import ink.kuke.chat.core.AppGraph
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun loadCover(me: SpaceMe?, graph: AppGraph): String? {
    if (me == null) return null
    return runCatching {
        (graph.api.get("/users/${me.id}") as JsonObject)["profile_cover_url"]?.jsonPrimitive?.contentOrNull
    }.getOrNull()
}
