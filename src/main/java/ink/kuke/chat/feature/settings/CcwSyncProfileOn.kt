/*
 * Posts an empty JSON object to the profile sync endpoint, then shows a toast and calls onChanged.
 */
package ink.kuke.chat.feature.settings

import ink.kuke.chat.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject

/**
 * 用 CCW 资料覆盖本地资料（POST /ccw/binding/sync_profile）；成功后提示并回调 [onChanged]。
 */
internal suspend fun ccwSyncProfileOn(
    graph: AppGraph,
    toast: ToastState,
    scope: CoroutineScope,
    onChanged: () -> Unit,
) {
    // If this throws, the exception reaches the caller before any toast or callback.
    graph.api.post("/ccw/binding/sync_profile", buildJsonObject {})
    toast.show("已覆盖", scope)
    onChanged()
}
