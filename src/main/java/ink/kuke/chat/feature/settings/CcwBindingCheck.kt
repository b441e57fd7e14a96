/*
 * Posts to the binding check endpoint and passes the response to ccwCardApplyChallenge, sharing
 * the challenge state with the first step.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import kotlinx.serialization.json.JsonObject

/**
 * 绑定第二步：核验绑定，结果交给 applyChallenge 处理。由 [CcwCard] 调用。
 */
internal suspend fun ccwBindingCheck(
    graph: AppGraph,
    onChanged: () -> Unit,
    challenge: MutableState<JsonObject?>,
) {
    ccwCardApplyChallenge(onChanged, challenge, graph, graph.api.post("/ccw/binding/check"))
}
