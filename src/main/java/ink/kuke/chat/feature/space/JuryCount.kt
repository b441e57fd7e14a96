/*
 * Sums the pending jury work reported by /jury/me, returning 0 whenever the request or parsing
 * fails.
 */
package ink.kuke.chat.feature.space

import ink.kuke.chat.core.AppGraph
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/** 陪审团待办总数（可审核案件 + 复审/上诉 panel） */
suspend fun juryCount(graph: AppGraph): Int = runCatching {
    val jm = graph.api.get("/jury/me") as JsonObject
    // A missing status, or any status other than active, counts as no work.
    if (jm["status"]?.jsonPrimitive?.content != "active") return@runCatching 0
    // Missing or non-integer fields count as 0, and negatives clamp to 0, so avail 2, panel -1 and
    // appeals 3 total 5.
    val avail = jm["available_cases"]?.jsonPrimitive?.intOrNull ?: 0
    val senior = jm["senior"] as? JsonObject
    val panel = (senior?.get("panel")?.jsonPrimitive?.intOrNull ?: 0)
    val appeals = (senior?.get("appeals")?.jsonPrimitive?.intOrNull ?: 0)
    (avail.coerceAtLeast(0)) + (panel.coerceAtLeast(0)) + (appeals.coerceAtLeast(0))
}.getOrDefault(0)
