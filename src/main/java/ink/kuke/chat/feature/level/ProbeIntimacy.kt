/*
 * Reports whether the server has the intimacy feature enabled, and treats any error or non-object
 * reply as disabled.
 */
package ink.kuke.chat.feature.level

import ink.kuke.chat.core.AppGraph
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun probeIntimacy(graph: AppGraph): Boolean = try {
    val o = graph.api.get("/intimacy/friends") as JsonObject
    o["enabled"]?.jsonPrimitive?.booleanOrNull == true
} catch (e: CancellationException) {
    throw e
} catch (_: Throwable) {
    false
}
