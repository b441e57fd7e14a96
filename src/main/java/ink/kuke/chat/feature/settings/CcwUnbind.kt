/*
 * Posts an empty JSON object to the unbind endpoint, then shows a toast and calls onChanged.
 */
package ink.kuke.chat.feature.settings

import ink.kuke.chat.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject

/** 解除 CCW 绑定：POST /ccw/binding/unbind，提示后回调 onChanged。 */
internal suspend fun ccwUnbind(
    graph: AppGraph,
    toast: ToastState,
    scope: CoroutineScope,
    onChanged: () -> Unit,
) {
    // A throw here skips the toast and onChanged.
    graph.api.post("/ccw/binding/unbind", buildJsonObject {})
    toast.show("已解绑", scope)
    onChanged()
}
