/*
 * Turns one dashboard request into a single pending-task number for the space page; missing or
 * non-integer fields count as 0.
 */
package ink.kuke.chat.feature.space

import ink.kuke.chat.core.AppGraph
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

// 空间页的待办数：任务仪表盘的 overdue + due_today，请求或解析失败时为 0
suspend fun countDashboardTasks(graph: AppGraph): Int = runCatching {
    val dash = graph.api.get("/tasks/dashboard")
    // A reply that isn't a JSON object throws here, and runCatching maps that to 0; for example,
    // overdue 2 and due_today 3 give 5.
    val obj = dash as JsonObject
    (obj["overdue"]?.jsonPrimitive?.intOrNull ?: 0) +
        (obj["due_today"]?.jsonPrimitive?.intOrNull ?: 0)
}.getOrDefault(0)
