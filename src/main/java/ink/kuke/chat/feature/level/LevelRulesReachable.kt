package ink.kuke.chat.feature.level

import ink.kuke.chat.core.AppGraph

/** True when /levels/rules answers without error; the response itself is ignored. */
suspend fun levelRulesReachable(graph: AppGraph): Boolean {
    // Anything thrown, not just network errors, makes this return false.
    return try {
        graph.api.get("/levels/rules"); true
    } catch (e: Throwable) {
        false
    }
}
