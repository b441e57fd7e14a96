/*
 * Posts a sync request with sync_profile set to false, then shows a toast and calls onChanged.
 */
package ink.kuke.chat.feature.settings

import ink.kuke.chat.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 刷新 CCW 绑定同步，不同步资料（sync_profile=false）；成功后提示并回调 [onChanged]。
 */
internal suspend fun ccwSyncProfileOff(
    graph: AppGraph,
    toast: ToastState,
    scope: CoroutineScope,
    onChanged: () -> Unit,
) {
    graph.api.post("/ccw/me/sync", buildJsonObject { put("sync_profile", false) })
    // Reached only if the post returns without throwing, so a failure skips both toast and
    // callback.
    toast.show("已刷新", scope)
    onChanged()
}
