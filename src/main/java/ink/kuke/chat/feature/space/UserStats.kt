/*
 * Fetches post statistics by the user's id, returning null if the request fails or the response is
 * not an object.
 */
package ink.kuke.chat.feature.space

import ink.kuke.chat.core.AppGraph
import kotlinx.serialization.json.JsonObject

/** 当前用户的动态统计；没有用户信息时返回 null */
suspend fun userStats(mine: SpaceMe?, graph: AppGraph): JsonObject? {
    val me = mine ?: return null
    return runCatching {
        graph.api.get("/posts/users/${me.id}/stats") as JsonObject
    }.getOrNull()
}
