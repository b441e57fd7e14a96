/*
 * Posts to the binding challenge endpoint and passes the raw response, with the callback, state
 * holder and graph, to ccwCardApplyChallenge.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import kotlinx.serialization.json.JsonObject

/**
 * 绑定第一步：请求绑定 challenge，结果交给 applyChallenge 处理。由 [CcwCard] 调用。
 */
internal suspend fun ccwBindingChallenge(
    graph: AppGraph,
    onChanged: () -> Unit,
    challenge: MutableState<JsonObject?>,
) {
    ccwCardApplyChallenge(onChanged, challenge, graph, graph.api.post("/ccw/binding/challenge"))
}
