/*
 * Counts the /friends entries, returning null when the body is not an array or the call fails.
 */
package ink.kuke.chat.feature.space

import ink.kuke.chat.core.AppGraph
import kotlinx.serialization.json.JsonArray

suspend fun friendCount(graph: AppGraph): Int? = runCatching {
    (graph.api.get("/friends") as? JsonArray)?.size
}.getOrNull()
