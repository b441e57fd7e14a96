package ink.kuke.chat.feature.level

import ink.kuke.chat.core.AppGraph
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Whether the jury config lists the "leaderboard" capability; any failure counts as no. */
suspend fun hasLeaderboardCapability(graph: AppGraph): Boolean {
    // A non-object response or a non-primitive capability entry throws, and the catch reports that
    // as false.
    return try {
        val data = graph.api.get("/jury/config") as JsonObject
        val caps = data["capabilities"] as? JsonArray ?: return false
        caps.any { it.jsonPrimitive.contentOrNull == "leaderboard" }
    } catch (e: Throwable) {
        false
    }
}
