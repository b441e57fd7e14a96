/*
 * Reads online_count from /users/online-count, returning null on failure, for a non-object body,
 * or when the field is missing or not an integer.
 */
package ink.kuke.chat.feature.space

import ink.kuke.chat.core.AppGraph
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

suspend fun onlineCount(graph: AppGraph): Int? = runCatching {
    val raw = graph.api.get("/users/online-count") as JsonObject
    raw["online_count"]?.jsonPrimitive?.intOrNull
}.getOrNull()
