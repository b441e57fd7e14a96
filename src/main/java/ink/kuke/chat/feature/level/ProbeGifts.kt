/*
 * Fetches the gift catalog and reports whether gifts are enabled along with the charm label. A
 * failed request or a reply that is not an object yields false and the default label.
 */
package ink.kuke.chat.feature.level

import ink.kuke.chat.core.AppGraph
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun probeGifts(graph: AppGraph): Pair<Boolean, String> = try {
    val o = graph.api.get("/gifts/catalog") as JsonObject
    val enabled = o["enabled"]?.jsonPrimitive?.booleanOrNull == true
    // An absent, null or blank label, after trimming, falls back to the default label.
    val charmLabel = o["charm_label"]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() } ?: "心意值"
    enabled to charmLabel
} catch (_: Throwable) {
    false to "心意值"
}
