package ink.kuke.chat.feature.jury

import ink.kuke.chat.core.AppGraph

/** Shared dependencies, status and navigation callbacks for the jury pages. */
class JuryCtx(
    val graph: AppGraph,
    val api: JuryApi,
    val config: JuryConfig,
    val status: JuryStatus?,
    val refresh: () -> Unit,
    val go: (JuryPage) -> Unit,
    val back: () -> Unit,
)
